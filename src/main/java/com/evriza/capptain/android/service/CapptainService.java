/*
 * Runs a background service shared by the apps that bind to it. It keeps one binder per installed
 * package, a single client that all binders share, and feeds them device, network and location
 * data. onCreate checks the manifest metadata, builds the device info bundle and resolves a device
 * id. It then creates the client and status monitor, registers the connectivity and shutdown
 * receivers, and creates binders for stored package names that are still installed. Further
 * binders are created on demand in onBind and onStart. Binder state lives in the binders and
 * closedBinders maps, the service stops itself whenever every binder is closed, and location and
 * package tracking run only while an open binder asks for them.
 */
package com.evriza.capptain.android.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evriza.capptain.BinderRegistry;
import com.evriza.capptain.CapptainBinder;
import com.evriza.capptain.CapptainClient;
import com.evriza.capptain.LocationInfo;
import com.evriza.capptain.utils.CapptainUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import junit.framework.Assert;

public final class CapptainService extends Service implements StatusMonitor.StatusListener, BinderRegistry {
    /**
     * Counts live service instances: incremented in onCreate, decremented at the end of onDestroy,
     * and passed to the client constructor.
     */
    private static int instanceCount = 0;
    private DeviceIdReceiver deviceIdReceiver;
    /**
     * Set by the first non-null start intent; onBind reads it to call startService only while it
     * is still false.
     */
    private boolean started;
    private CapptainClient capptainClient;
    /**
     * Maps each package name to its binder; entries are added but never removed while the service
     * lives, only marked closed.
     */
    private Map binders;
    /**
     * Maps package names to binders that reported closing; onBinderClosed admits only binders
     * registered in binders, so equal map sizes mean all are closed.
     */
    private Map closedBinders;
    private TelephonyManager telephonyManager;
    private ConnectivityReceiver connectivityReceiver;
    private ConnectivityManager connectivityManager;
    private WifiManager.WifiLock wifiLock;
    private boolean networkConnected;
    /**
     * Last connectivity snapshot from refreshNetworkInfo, which replaces it with a new Bundle
     * instead of changing it in place, so ConnectivityReceiver can keep the old one for
     * comparison.
     */
    private Bundle networkInfo;
    private boolean hasWakeLockPermission;
    private String locationAction;
    private Bundle deviceInfo;
    private String deviceId;
    /**
     * Hash of the last accepted location data, used to skip results that carry the same data.
     */
    private String locationInfoHash;
    private LocationTask locationTask;
    private StatusMonitor statusMonitor;
    private LocationInfo locationInfo;
    private boolean locationUpdating;
    private PendingIntent locationIntent;
    private LocationManager locationManager;
    /**
     * Fix time of the newest location processed; fixes with an older or equal time are dropped.
     */
    private long lastLocationTime;
    private GpsLocationListener gpsListener;
    private IntentBroadcaster broadcaster;
    private ShutdownReceiver shutdownReceiver;

    /**
     * {@inheritDoc}
     */
    public void onCreate() {
        // Incremented first so the client built below receives a count that includes this
        // instance.
        instanceCount++;

        // Check API declaration
        try {
            // Reads this service's own manifest meta-data: a missing bundle, or a level or id that
            // differs from the constants, makes an assertion throw and creation fail, while a
            // missing component entry is ignored.
            Bundle metadata = getPackageManager().getServiceInfo(new ComponentName(this, CapptainService.class), PackageManager.GET_META_DATA).metaData;
            Assert.assertNotNull("Missing API level and API ID in AndroidManifest.xml", metadata);

            Assert.assertEquals("Declared API level must match service implementation, you MUST correct it in your AndroidManifest.xml", 9, metadata.getInt("capptain:api:level"));
            Assert.assertEquals("Declared API ID must match service implementation, you MUST correct it in your AndroidManifest.xml", "b6a5b1113175bf391e442a8653876b84", metadata.getString("capptain:api:id"));
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Initialized before the device bundle and binders, which read the package name and app
        // keys through it.
        AppContext.init(getApplicationContext());

        binders = new HashMap();
        closedBinders = new HashMap();

        // Gather device info bundle passed to each new binder
        deviceInfo = new Bundle();
        deviceInfo.putString("firmwareVersion", Build.VERSION.RELEASE);
        deviceInfo.putInt("androidAPILevel", Integer.parseInt(Build.VERSION.SDK));
        deviceInfo.putString("firmwareName", Build.ID);
        deviceInfo.putString("phoneModel", Build.MODEL);
        deviceInfo.putString("phoneBrand", Build.BRAND);
        try {
            // Read via reflection, the field may be missing
            Field manufacturer = Build.class.getDeclaredField("MANUFACTURER");
            deviceInfo.putString("phoneManufacturer", manufacturer.get(null).toString());
        } catch (Exception ignore) {
        }
        deviceInfo.putString("locale", Locale.getDefault().getLanguage());
        // Converts the offset from milliseconds to minutes, for example UTC+2 gives 7,200,000 / 60
        // / 1000 = 120 and UTC-5 gives -300; passing the current time includes daylight saving.
        deviceInfo.putInt("timeZoneOffset", TimeZone.getDefault().getOffset(System.currentTimeMillis())/60/1000);
        deviceInfo.putString("servicePackage", AppContext.get().getPackageName());
        deviceInfo.putString("serviceVersion", "1.7.1");

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both managers must already be assigned, since refreshNetworkInfo reads them.
        refreshNetworkInfo();

        // Resolved before the client is built, because the client and every binder receive this
        // id.
        deviceId = resolveDeviceId();
        broadcaster = new IntentBroadcaster();

        capptainClient = new CapptainClient(deviceId, instanceCount, deviceInfo, broadcaster);
        statusMonitor = new StatusMonitor(capptainClient,this);
        // Seeds the client with the connectivity read above; later changes arrive through
        // ConnectivityReceiver.
        capptainClient.setNetworkState(networkConnected, networkInfo);

        final String WAKELOCK_PERMISSION = "android.permission.WAKE_LOCK";
        // The Wi-Fi lock is created and held only when the wake lock permission is granted;
        // onDestroy releases it under the same check.
        hasWakeLockPermission = checkCallingOrSelfPermission(WAKELOCK_PERMISSION) == PackageManager.PERMISSION_GRANTED;
        if (hasWakeLockPermission) {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "capptain-service");
        }
        if (hasWakeLockPermission && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }

        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Action of the location pending intent, which onStart routes to onNewLocation. It must be
        // set before the loop below, because creating a binder there can start location updates.
        locationAction = getPackageName()+".ON_LOCATION_CHANGED";

        shutdownReceiver = new ShutdownReceiver();
        filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        registerReceiver(shutdownReceiver, filter);

        // Clean binders without package anymore on the device
        SharedPreferences prefs = getSharedPreferences(CapptainService.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Each key in this preference file is a package name: installed ones get a binder now, and
        // the rest are removed from the file.
        Set packageNames = prefs.getAll().keySet();
        for (Object packageName : packageNames) {
            // getOrCreateBinder returns null only for a package that is not installed, so for
            // installed packages this check also creates and registers the binder.
            if (getOrCreateBinder((String) packageName) == null)
                editor.remove((String) packageName);
        }
        // Removals are written synchronously. The check posted next stops the service after 30,000
        // ms if no package has a binder by then.
        editor.commit();

        // Call stopSelf() if the service has not been bound to by an app
        new Handler().postDelayed(new Runnable() { public void run() {if (binders.isEmpty()) stopSelf();} }, 30000);
    }

    /**
     * {@inheritDoc}
     */
    public void onDestroy() {
        // Stopped first, so no pending intent or location task delivers to binders that are being
        // killed.
        stopLocationUpdates();

        // Kill binders
        Iterator iterator = binders.values().iterator();
        while (iterator.hasNext()) {
            ((CapptainBinder) iterator.next()).onBinderKilled();
        }
        binders.clear();
        closedBinders.clear();

        // The monitor and client are shut down only after the binders are notified. The receivers
        // are unregistered next; the device id receiver is unregistered only if it is still
        // registered.
        statusMonitor.shutdown();
        capptainClient.close();

        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(shutdownReceiver);
        unregisterDeviceIdReceiver();

        if (hasWakeLockPermission) {
            // Released under the same permission check that guarded acquiring it in onCreate.
            wifiLock.release();
        }

        DeviceJidResolver.shutdown();

        instanceCount--;
    }


    /**
     * {@inheritDoc}
     */
    public void onStart(Intent intent, int startId) {
        // Null intents are ignored entirely and leave started unchanged.
        if (intent != null) {
            // Location pending intents carry the new fix in an extra. Any other intent counts as
            // coming from an app, identified by the host of its data Uri.
            if (locationAction != null && locationAction.equals(intent.getAction())) {
                Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
                if (location != null) {
                    onNewLocation(location);
                }
            } else {
                String packageName = getHostFromIntent(intent);
                if (packageName != null) {
                    CapptainBinder binder = getOrCreateBinder(packageName);
                    if (binder != null) {
                        String stackTrace = intent.getStringExtra("com.evriza.capptain.intent.extra.CRASH_STACK_TRACE");
                        String screenName = intent.getStringExtra("com.evriza.capptain.intent.extra.CRASH_LOCATION");
                        String type = intent.getStringExtra("com.evriza.capptain.intent.extra.CRASH_TYPE");
                        // A crash is reported only when both the type and the stack trace are
                        // present; the screen name may be null. A throwaway intent for this
                        // service stays registered on the binder only for the duration of the
                        // report.
                        if (type != null && stackTrace != null) {
                            Intent i = new Intent(this, CapptainService.class);
                            binder.registerIntent(i);
                            binder.reportCrash(type, screenName, stackTrace);
                            binder.unregisterIntent(i);
                        }
                    }
                }
            }
            // After marking the service started, it stops at once unless an open binder remains;
            // with no binders at all, both map sizes are 0 and it stops as well.
            started = true;
            stopIfAllClosed();
        }
    }

    /**
     * {@inheritDoc}
     */
    public IBinder onBind(Intent intent) {
        CapptainBinder binder = null;
        // The package is the host of the bind intent's data Uri. With no data, or a package that
        // is not installed, null is returned and the bind gets no binder.
        String packageName = getHostFromIntent(intent);
        if (packageName != null) {
            binder = getOrCreateBinder(packageName);
            if (binder != null) {
                binder.registerIntent(intent);
            }
        }

        // The first successful bind also starts the service, so it keeps running after clients
        // unbind, until stopIfAllClosed or the 30-second check stops it.
        if (binder != null && !started) {
            startService(new Intent(this, CapptainService.class));
        }

        if (binder != null) {
            // Tells the bound package at once that the client is connected, but only if it
            // currently is.
            broadcaster.notifyConnected(binder.getPackageName());
        }

        return binder;
    }

    /**
     * {@inheritDoc}
     */
    public void onRebind(Intent intent) {
        // Only an existing binder is reused here; a rebind never creates a new one.
        String packageName = getHostFromIntent(intent);
        if (packageName != null) {
            CapptainBinder binder = (CapptainBinder) binders.get(packageName);
            if (binder != null) {
                binder.registerIntent(intent);
                broadcaster.notifyConnected(packageName);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean onUnbind(Intent intent) {
        String packageName = getHostFromIntent(intent);
        if (packageName != null) {
            CapptainBinder binder = (CapptainBinder) binders.get(packageName);
            if (binder != null) {
                binder.unregisterIntent(intent);
            }
        }
        // Returning true makes the platform call onRebind instead of onBind when a client binds
        // again.
        return true;
    }

    /**
     * Retrieve the package name from the Uri if declared in the intent.
     * @param intent Intent carrying the package name as Uri host
     * @return The package name of the Intent or null if no package is used.
     */
    private static String getHostFromIntent(Intent intent) {
        Uri data = intent.getData();
        return data == null ? null : data.getHost();
    }

    /**
     * Retrieve the binder of a package, creating it if needed.
     * @param packageName Key to fetch the binder.
     * @return CapptainBinder of the package or null if the package is not installed.
     */
    private CapptainBinder getOrCreateBinder(String packageName) {
        CapptainBinder binder = (CapptainBinder) binders.get(packageName);
        if (binder == null) {
            // Check package installation and get AppKey
            String appKey;
            try {
                // Throws NameNotFoundException for a package that is not installed, which this
                // method turns into a null result.
                appKey = AppContext.getAppKey(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }

            // Bind new instance
            binder = new CapptainBinder(packageName, appKey, deviceId, deviceInfo, networkInfo, capptainClient, this);
            binders.put(packageName, binder);
            // Recomputed after adding, since the new binder may ask for location or package
            // tracking.
            updateLocationUpdates();

            // A binder created after a location was accepted receives it right away instead of
            // waiting for the next fix.
            if (locationInfo != null) {
                binder.setLocation(locationInfo, locationInfoHash);
            }

        }

        return binder;
    }

    /**
     * Resolves the device id from ANDROID_ID combined with brand and model, or else from a
     * generated id kept on external storage and in local preferences.
     */
    private String resolveDeviceId() {
        String deviceId = null;
        final String EMULATOR_MODEL = "google_sdk";
        final String UNKNOWN_DEVICE_ID = "dead00beef";
        final String NEXUS_ONE_BIS_DEVICE_ID = "9774d56d682e549c";
        // ANDROID_ID is not used on the emulator
        boolean isEmulator = Build.MODEL.equals(EMULATOR_MODEL);
        if (!isEmulator) {
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Values equal to either constant are discarded and handled like a missing ANDROID_ID.
        if (UNKNOWN_DEVICE_ID.equals(deviceId)) {
            deviceId = null;
        }
        if (NEXUS_ONE_BIS_DEVICE_ID.equals(deviceId)) {
            deviceId = null;
        }

        if (deviceId != null) {
            // ANDROID_ID is only relied upon when the Google Play Store is installed
            try {
                getPackageManager().getPackageInfo("com.android.vending", 0);
            } catch (PackageManager.NameNotFoundException e) {
                deviceId = null;
            }
        }

        if (deviceId != null) {
            // Add brand/model and hash
            String combinedId = Build.BRAND+Build.MODEL+deviceId;
            deviceId = StringHasher.hash(combinedId);

        } else {
            // Fallback order: a valid id in the external file wins; otherwise the preference
            // value, or else a new random UUID, is written to that file.
            File storage = getDeviceIdFile();
            // Try to read the deviceId on external storage
            String storedId = readDeviceIdFile(storage);
            if (storedId == null) {
                // Keep the id saved in local preferences, else generate an unhashed device id
                deviceId = getSharedPreferences("capptain.deviceid", Context.MODE_PRIVATE).getString("deviceID", UUID.randomUUID().toString());
                // Then save it in external storage
                storedId = writeDeviceIdFile(deviceId, storage);
            }
            // storedId is still null here only when the file held no valid id and writing it
            // failed.
            SharedPreferences prefs = getSharedPreferences("capptain.deviceid", Context.MODE_PRIVATE);
            if (storedId == null) {
                // Save or use deviceId
                String savedId = prefs.getString("deviceID", null);
                // An id already saved in preferences takes precedence; otherwise the computed id
                // is saved. Either way the mount receiver below will try the file again later.
                if (savedId == null) {
                    saveDeviceIdPreference(deviceId, prefs);
                } else {
                    deviceId = savedId;
                }
                // Save and refresh on external storage mount
                IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
                // Media mount broadcasts carry a file: data Uri, so the filter needs this scheme
                // to match them.
                filter.addDataScheme("file");
                deviceIdReceiver = new DeviceIdReceiver();
                registerReceiver(deviceIdReceiver, filter);
            } else {
                // A valid id from the file is copied into preferences, so both stores hold the
                // same value.
                saveDeviceIdPreference(storedId, prefs);
                deviceId = storedId;
            }
        }


        return deviceId;
    }

    /**
     * @return Device ID File when using external storage.
     */
    private static File getDeviceIdFile() {
        return new File(Environment.getExternalStorageDirectory()+"/.genemoid");
    }

    /**
     * Read a Device ID from File
     * @param deviceIdFile File to read from
     * @return deviceID String found in the File or null if nothing could be read.
     */
    private static String readDeviceIdFile(File deviceIdFile) {
        String deviceId = null;
        try {
            BufferedReader in = new BufferedReader(new FileReader(deviceIdFile));
            try {
                // Only the first line is read; anything after it is ignored.
                deviceId = in.readLine();
            } finally {
                in.close();
            }
            // Raises exception if UUID hex-string is missing or has wrong format
            if (deviceId == null || !deviceId.matches("[a-f0-9]{8}-([a-f0-9]{4}-){3}[a-f0-9]{12}")) throw new IOException(deviceId+" is not a 128bits UUID");
        } catch (IOException e) {
            // A missing file, a read error, or a first line that is not a lowercase UUID all end
            // here and yield null. A string from UUID.randomUUID().toString() passes, since it is
            // lowercase hex grouped 8-4-4-4-12.
            deviceId = null;
        }
        return deviceId;
    }

    /**
     * Write Device ID
     * @param deviceId Device id to write
     * @param deviceIdFile File to write to
     * @return device ID written if successful, null otherwise
     */
    private static String writeDeviceIdFile(String deviceId, File deviceIdFile) {
        try {
            // The id is written without a trailing newline, replacing the file's content; on any
            // IOException the method returns null instead of the id.
            deviceIdFile.createNewFile();
            FileWriter out = new FileWriter(deviceIdFile);
            try {
                out.write(deviceId);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            deviceId = null;
        }
        return deviceId;
    }

    /**
     * Save Device ID preference
     * @param deviceId Device id to persist
     * @param prefs Preferences
     */
    private static void saveDeviceIdPreference(String deviceId, SharedPreferences prefs) {
        // commit writes synchronously, so the value is stored when the method returns.
        prefs.edit().putString("deviceID", deviceId).commit();
    }

    /**
     * Unregisters the external storage mount receiver if it is registered.
     */
    private void unregisterDeviceIdReceiver() {
        if (deviceIdReceiver != null) {
            unregisterReceiver(deviceIdReceiver);
            // Cleared so a second call, for example from onDestroy after the receiver already
            // fired, does nothing.
            deviceIdReceiver = null;
        }
    }

    /**
     * Builds a fresh bundle. networkType is NONE unless a network is CONNECTED, and carrier name
     * and country are added whenever the telephony manager reports non-empty values, even with no
     * connection. For example, a connected mobile network on HSPA gives networkType MOBILE and
     * networkSubtype HSPA.
     */
    private void refreshNetworkInfo() {
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        networkConnected = network != null && network.getState() == NetworkInfo.State.CONNECTED;
        networkInfo = new Bundle();
        if (!networkConnected) {
            networkInfo.putString("networkType", "NONE");
        } else {
            String networkType = network.getTypeName();
            networkInfo.putString("networkType", networkType);
            // Wi-Fi and WiMAX get no subtype entry; only other network types can carry one.
            if (!"WIFI".equals(networkType) && !"WIMAX".equals(networkType)) {
                String subtype = network.getSubtypeName(); // EDGE, HSPA, etc. for mobile
                if (subtype != null && subtype.length() > 0) {
                    networkInfo.putString("networkSubtype", network.getSubtypeName());
                }
            }
        }
        String carrier = telephonyManager.getNetworkOperatorName();
        if (!TextUtils.isEmpty(carrier)) {
            networkInfo.putString("carrierName", carrier);
        }
        String carrierCountry = telephonyManager.getNetworkCountryIso();
        if (!TextUtils.isEmpty(carrierCountry)) {
            networkInfo.putString("carrierCountry", carrierCountry);
        }
    }


    /**
     * On each connectivity broadcast, refreshes the network info and pushes it to the client and
     * binders only when the bundle's contents changed.
     */
    private final class ConnectivityReceiver extends BroadcastReceiver {
        private CapptainService service;
        private ConnectivityReceiver() {
            service = CapptainService.this;
        }

        public void onReceive(Context context, Intent intent) {
            boolean oldNetworkConnected = service.networkConnected;
            Bundle oldNetworkInfo = service.networkInfo;
            service.refreshNetworkInfo();
            // Counts as a change when the key count differs, or when any new key maps to a value
            // unequal to the old one; a key missing from the old bundle compares against null and
            // also counts.
            boolean networkInfoChanged = oldNetworkInfo.size() != service.networkInfo.size();
            if (!networkInfoChanged) {
                Iterator<String> networkInfoKeys = service.networkInfo.keySet().iterator();
                while (networkInfoKeys.hasNext()) {
                    String key = networkInfoKeys.next();
                    if (!service.networkInfo.get(key).equals(oldNetworkInfo.get(key))) {
                        networkInfoChanged = true;
                        break;
                    }
                }
            }
            if (networkInfoChanged) {
                // When the device was connected before and after but the details differ, such as
                // Wi-Fi to mobile, the client first sees a disconnect and then the new connected
                // state.
                if (service.networkConnected && oldNetworkConnected) {
                    // Pass through disconnected state while connection type changes
                    service.capptainClient.setNetworkState(false, service.networkInfo);
                }
                service.capptainClient.setNetworkState(service.networkConnected, service.networkInfo);
                // Update network info in all binders
                Iterator iter = service.binders.values().iterator();
                while (iter.hasNext()) {
                    ((CapptainBinder) iter.next()).setInfoBundle(service.networkInfo);
                }
            }
        }
    }

    /**
     * On device shutdown, every binder, open or closed, is asked to flush.
     */
    private final class ShutdownReceiver extends BroadcastReceiver {
        private CapptainService service;
        private ShutdownReceiver() {
            service = CapptainService.this;
        }

        public void onReceive(Context context, Intent intent) {
            Iterator iter = service.binders.values().iterator();
            while (iter.hasNext()) {
                ((CapptainBinder) iter.next()).flush();
            }
        }
    }

    /**
     * Fires on the first media mount after the id file could not be written. If the file still
     * lacks a valid id it writes the in-memory id; if the file holds a different valid id, that id
     * goes to preferences while this service keeps using its current id. It then unregisters
     * itself.
     */
    private final class DeviceIdReceiver extends BroadcastReceiver {
        private CapptainService service;
        private DeviceIdReceiver() {
            service = CapptainService.this;
        }

        public void onReceive(Context context, Intent intent) {
            File deviceIdFile = getDeviceIdFile();
            String externalDeviceId = readDeviceIdFile(deviceIdFile);
            if (externalDeviceId == null) {
                writeDeviceIdFile(service.deviceId, deviceIdFile);
            } else if (!externalDeviceId.equals(service.deviceId)) {
                SharedPreferences prefs = service.getSharedPreferences("capptain.deviceid", Context.MODE_PRIVATE);
                saveDeviceIdPreference(externalDeviceId, prefs);
            }
            service.unregisterDeviceIdReceiver();
        }
    }

    private final class LocationTask extends BackgroundTask {
        private CapptainService service;

        LocationTask() {
            service = CapptainService.this;
        }

        @Override
        protected void onPostExecute(Object result) {
            LocationInfo newLocationInfo = (LocationInfo) result;
            String newLocationInfoHash = StringHasher.hash(newLocationInfo.getData());
            // A result is accepted only when it has a status and its data hash differs from the
            // last accepted one, so two results with identical data keep only the first.
            if (newLocationInfo.getStatus() != null && !newLocationInfoHash.equals(locationInfoHash)) {
                service.locationInfo = newLocationInfo;
                service.locationInfoHash = newLocationInfoHash;
                // Accepted results go to every binder, including closed ones.
                Iterator iter = service.binders.values().iterator();
                while (iter.hasNext()) {
                    ((CapptainBinder) iter.next()).setLocation(newLocationInfo, newLocationInfoHash);
                }
            }
        }

    }

    /**
     * Does nothing unless updates are running. It then cancels and unregisters the pending intent,
     * removes the GPS status listener and cancels any running task, nulling each so the next start
     * creates fresh ones.
     */
    private void stopLocationUpdates() {
        if (locationUpdating) {
            locationUpdating = false;
            if (locationIntent != null) {
                locationIntent.cancel();
                locationManager.removeUpdates(locationIntent);
                locationIntent = null;
            }
            if (gpsListener != null) {
                locationManager.removeGpsStatusListener(gpsListener);
                gpsListener.stop();
                gpsListener = null;
            }
            if (locationTask != null) {
                locationTask.cancel(true);
                locationTask = null;
            }
        }
    }

    private void onNewLocation(Location location) {
        // A fix not newer than the last one is dropped. A newer fix cancels the task still working
        // on the previous one before starting its own.
        if (location.getTime() > lastLocationTime) {
            lastLocationTime = location.getTime();
            if (locationTask != null) {
                locationTask.cancel(true);
            }
            locationTask = new LocationTask();
            locationTask.execute(new Location[]{location});
        }
    }

    private void updateLocationUpdates() {

        // Check whether at least one binder wants location updates
        boolean locationNeeded = false;
        // Only open binders count; a closed binder that asks for location does not keep updates
        // running.
        Iterator iter = binders.values().iterator();
        while (iter.hasNext()) {
            CapptainBinder binder = (CapptainBinder) iter.next();
            if (!closedBinders.containsKey(binder.getPackageName()) && binder.isReportLocation()) {
                locationNeeded = true;
                break;
            }
        }

        if (locationNeeded) {

            // Runs only on the off-to-on transition; updates already running are left untouched.
            if (!locationUpdating) {
                locationUpdating = true;
                // Request network location updates when permitted
                Intent intent = new Intent(this, CapptainService.class);
                intent.setAction(locationAction);

                Location last = null;

                // Updates are requested only with the coarse location permission and a network
                // provider. locationUpdating is set either way, so the request is not retried
                // until stopLocationUpdates runs.
                if (checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED
                        && locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                    last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    locationIntent = PendingIntent.getService(this, 1, intent, 0);
                    // Minimum interval 10*60*1000 = 600,000 ms and minimum distance 100 metres;
                    // each update arrives through the pending intent in onStart.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10*60*1000, 100, locationIntent);
                }

                // The last known network fix, if any, is processed at once, so binders need not
                // wait for the first update.
                if (last != null) {
                    onNewLocation(last);
                }
            }
        } else {
            stopLocationUpdates();
        }

        // Check whether at least one open binder wants packages reported
        boolean packagesNeeded = false;
        Iterator iter2 = binders.values().iterator();
        while (iter2.hasNext()) {
            CapptainBinder binder = (CapptainBinder) iter2.next();
            if (!closedBinders.containsKey(binder.getPackageName()) && binder.isReportPackages()) {
                packagesNeeded = true;
                break;
            }
        }

        // Package tracking follows the same open-binder rule, through the status monitor.
        if (packagesNeeded) {
            statusMonitor.startTracking();
        } else {
            statusMonitor.stopTracking();
        }
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void onBinderClosed(CapptainBinder binder) {
        String packageName = binder.getPackageName();
        // The closed binder must be the one registered for its package; otherwise the assertion
        // fails.
        Assert.assertEquals(binder, binders.get(packageName));
        closedBinders.put(packageName, binder);
        // Recomputed before the stop check, so tracking is released even when the service keeps
        // running.
        updateLocationUpdates();
        stopIfAllClosed();
    }

    private void stopIfAllClosed() {
        // When all binders have been closed, stop service
        if (binders.size() == closedBinders.size()) {
            stopSelf();
        }
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void onBinderReopened(CapptainBinder binder) {
        // The assertion fails unless this same binder was recorded as closed for its package.
        Assert.assertEquals(binder, closedBinders.remove(binder.getPackageName()));
    }

    public void acquire(CapptainBinder binder) {
        // Only a closed binder causes work: it is reopened and tracking is recomputed, while an
        // open binder changes nothing.
        if (closedBinders.containsKey(binder.getPackageName())) {
            onBinderReopened(binder);
            updateLocationUpdates();
        }
    }

    public void refresh() {
        // Recomputes location and package tracking from the binders' current settings.
        updateLocationUpdates();
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void onConnectionUp() {
        // A restored connection re-evaluates location and package tracking.
        updateLocationUpdates();
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void onConnectionDown() {
        // Binders are detached from the channel only when no service resolves or the resolved one
        // belongs to another package; if this package's own service resolves, nothing happens.
        Intent intent = CapptainUtils.resolveCapptainService(this);
        if (intent == null || !intent.getComponent().getPackageName().equals(getPackageName())) {
            Iterator iter = binders.values().iterator();
            while (iter.hasNext()) {
                ((CapptainBinder) iter.next()).onChannelDetached();
            }
        }
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void onPackageDisconnected(String packageName) {
        CapptainBinder binder = (CapptainBinder) binders.get(packageName);
        // Packages without a binder are ignored.
        if (binder != null) {
            binder.onChannelDetached();
        }
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    protected void finalize() {
    }
}
