// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** The appID element: an application id and its package. */
public final class AppInfo implements XmppExtension {
    private final String appId;
    private final String packageName;

    public AppInfo(String appId, String packageName) {
        this.appId = appId;
        this.packageName = packageName;
    }

    public String getAppId() {
        return appId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return "appID";
    }

    public String getNamespace() {
        return Packet.NS;
    }

    public String getValue() {
        return appId;
    }

    public String getXml() {
        return "<appID xmlns='" + Packet.NS + "'" + Packet.attr("appid", appId) + Packet.attr("packageName", packageName) + "/>";
    }
}
