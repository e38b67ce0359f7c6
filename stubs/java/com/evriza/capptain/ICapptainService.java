// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Interface of the analytics service's binder, reached in the app's own process. */
public interface ICapptainService extends IInterface {
    void startActivity(String activity, Bundle params) throws RemoteException;

    void endActivity() throws RemoteException;

    void startJob(String name, Bundle params) throws RemoteException;

    void endJob(String name) throws RemoteException;

    void sendEvent(String name, Bundle params) throws RemoteException;

    void sendSessionEvent(String name, Bundle params) throws RemoteException;

    void sendJobEvent(String name, String jobName, Bundle params) throws RemoteException;

    void sendError(String name, Bundle params) throws RemoteException;

    void sendSessionError(String name, Bundle params) throws RemoteException;

    void sendJobError(String name, String jobName, Bundle params) throws RemoteException;

    void sendXMPPMessage(Bundle params) throws RemoteException;

    void sendMessageToDevice(String address, String title, String message) throws RemoteException;

    String getDeviceId() throws RemoteException;

    void sendAppInfo(Bundle params) throws RemoteException;

    Bundle getInfo() throws RemoteException;

    void sendC2DMRegistrationId(String registrationId) throws RemoteException;

    void sendReachFeedback(String kind, String contentId, String status, Bundle params)
	    throws RemoteException;

    /** Local binder implementing the interface. */
    public static abstract class Stub extends Binder implements ICapptainService {
	private static final String DESCRIPTOR = "com.evriza.capptain.ICapptainService";

	public Stub() {
	    attachInterface(this, DESCRIPTOR);
	}

	/** The service interface of a binder of this process, null when there is none. */
	public static ICapptainService asInterface(IBinder binder) {
	    if (binder == null)
		return null;
	    // A binder of another process gives null in this stub; an AIDL-generated Stub would wrap
	    // it in a proxy instead.
	    IInterface local = binder.queryLocalInterface(DESCRIPTOR);
	    return local instanceof ICapptainService ? (ICapptainService) local : null;
	}

	public IBinder asBinder() {
	    return this;
	}
    }
}
