/*
 * Serializes a getAppID request in a fixed namespace; its body is either caller-supplied raw XML
 * or an android element built from a package name and signature, chosen by which constructor was
 * used.
 */
package com.evriza.capptain;

/**
 * Builds the getAppID request, either from raw XML or from the package name
 * and signature.
 */
public final class GetAppIdRequest extends XmlRequest {
	
	private String packageName;
	private String signature;
	private String rawXml;
	
	public GetAppIdRequest(final String packageName, final String signature) {
		this.packageName = packageName;
		this.signature = signature;
	}
	
	public GetAppIdRequest(final String rawXml) {
		this.rawXml = rawXml;
	}
	
	public final String getRawXml() {
		return rawXml;
	}

	@Override
	public final String toXml() {
		StringBuilder xml = new StringBuilder();
		xml.append("<getAppID xmlns='");
		xml.append("urn:evriza:ermin:0").append("'>");
		// Raw XML, when set, is appended as is and replaces the android block entirely.
		if (rawXml != null) {
			xml.append(rawXml);
		}
		else {
			xml.append("<android>");
			xml.append("<packageName>").append(packageName).append("</packageName>");
			xml.append("<signature>").append(signature).append("</signature>");
			xml.append("</android>");
		}
		xml.append("</getAppID>");
		return xml.toString();
	}

}
