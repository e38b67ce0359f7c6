// Small working replacement of the embedded analytics SDK's agent (the application side of the
// analytics service).
package com.evriza.capptain.android.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.evriza.capptain.ICapptainService;
import com.evriza.capptain.android.sdk.track.CapptainTrackAgent;
import com.evriza.capptain.utils.CapptainUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One per process, on the application context. Binds to the analytics service declared in the
 * manifest; calls made before the service is connected wait and run in order once it is.
 */
public final class CapptainAgent {

    /** Receives the result of an asynchronous call. */
    public interface Callback {
        void onResult(Object result);
    }

    private interface Call {
        void run(ICapptainService service) throws RemoteException;
    }

    private static CapptainAgent instance;

    private final Context context;
    private ICapptainService service;
    private final List<Call> pendingCalls = new ArrayList<Call>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ICapptainService connected = binder == null ? null : ICapptainService.Stub.asInterface(binder);
            if (connected == null)
                return;
            List<Call> calls;
            synchronized (CapptainAgent.this) {
                service = connected;
                calls = new ArrayList<Call>(pendingCalls);
                pendingCalls.clear();
            }
            for (Call call : calls)
                run(connected, call);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (CapptainAgent.this) {
                service = null;
            }
        }
    };

    private CapptainAgent(Context context) {
        this.context = context;
        Intent intent = CapptainUtils.resolveCapptainService(context);
        if (intent != null) {
            // The service reads the package of its client from the host of the intent's data.
            intent.setData(Uri.parse("capptain://" + context.getPackageName()));
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    public static CapptainAgent getInstance(Context context) {
        boolean created = false;
        synchronized (CapptainAgent.class) {
            if (instance == null) {
                instance = new CapptainAgent(context.getApplicationContext());
                created = true;
            }
        }
        // The browser tracking agent lives along with the agent; it gets it back from getInstance.
        if (created)
            CapptainTrackAgent.getInstance(context);
        return instance;
    }

    public void startActivity(final String activityName, final Bundle extras) {
        call(new Call() {
            public void run(ICapptainService s) throws RemoteException {
                s.startActivity(activityName, extras);
            }
        });
    }

    public void endActivity() {
        call(new Call() {
            public void run(ICapptainService s) throws RemoteException {
                s.endActivity();
            }
        });
    }

    public void sendEvent(final String name, final Bundle extras) {
        call(new Call() {
            public void run(ICapptainService s) throws RemoteException {
                s.sendEvent(name, extras);
            }
        });
    }

    public void sendReachFeedback(final String kind, final String contentId, final String status,
            final Bundle extras) {
        call(new Call() {
            public void run(ICapptainService s) throws RemoteException {
                s.sendReachFeedback(kind, contentId, status, extras);
            }
        });
    }

    /**
     * The callback gets the device id of the service once it is connected.
     */
    public void getDeviceId(final Callback callback) {
        call(new Call() {
            public void run(ICapptainService s) throws RemoteException {
                callback.onResult(s.getDeviceId());
            }
        });
    }

    private void call(Call call) {
        ICapptainService s;
        synchronized (this) {
            s = service;
            if (s == null) {
                pendingCalls.add(call);
                return;
            }
        }
        run(s, call);
    }

    private static void run(ICapptainService s, Call call) {
        try {
            call.run(s);
        } catch (RemoteException e) {
            // the service is gone, as a process end on its side would do
        }
    }
}
