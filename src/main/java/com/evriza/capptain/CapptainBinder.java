/*
 * Per-package backend for an IPC analytics service: it turns calls about sessions, activities,
 * jobs, events, errors, crashes, location and app info into PackageNameExtension packets and hands
 * them to a MessageSender. IPC entry points go through runOnHandler, which moves work onto the app
 * thread and checks that the calling uid owns this package. Lifecycle callbacks are handed to
 * BinderState objects, and the state each one returns replaces the current state. Session fields,
 * job ids kept in shared preferences, and the infoId computed by sendInfo are shared by all packet
 * builders. The constructor must set binderRegistry and sender before loadAppMetadata runs,
 * because loadAppMetadata uses both.
 */
package com.evriza.capptain;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.evriza.capptain.android.service.AppContext;
import com.evriza.capptain.android.service.CapptainService;
import com.evriza.capptain.android.service.Logger;
import com.evriza.capptain.android.service.StringHasher;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import junit.framework.Assert;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Binder implementation backend
 */
public final class CapptainBinder extends ICapptainService.Stub implements BinderBackend {

    /**
     * Package this binder serves; checkCaller accepts only callers whose uid maps to this package
     * name.
     */
    private final String packageName;
    final Logger logger;
    /**
     * Static, so every binder posts its IPC work to the same handler taken from AppContext.
     */
    static Handler handler = AppContext.getHandler();
    /**
     * Current lifecycle state; each callback stores whatever the old state returns.
     */
    BinderState state;
    MessageSender sender; // not final (set to null when binder is released)

    BinderRegistry binderRegistry; // not final (set to null when binder is
				   // released)

    private final String deviceId;
    private final Bundle defaultInfo;
    private Bundle extraInfo;
    private final Scheduler scheduler;
    private final SharedPreferences jobStore;
    private String appKey;
    private Integer appVersionCode;

    // state
    boolean persistent;
    String sessionId; // not final (null initially and when session ends)
    String activityName; // not final (null initially and when session ends)
    String activityExtras; // not final (null initially and when session ends)
    /**
     * Built by sendInfo from defaultInfo, extraInfo and version data; getInfo copies it for
     * callers.
     */
    private Bundle infoBundle; // not final (null initially)
    /**
     * Hash of the info bundle's values, set by sendInfo and attached as "infoid" to most packets.
     */
    private String infoId; // not final (null initially)
    private LocationInfo location;
    private String locationId;
    /** Set of Intents registered with this binder */
    /* default */final Set boundIntents = new HashSet();

    /** Cached values (initialized to default values) */
    private boolean reportPackages;
    private boolean reportLocation;
    /**
     * Evaluates to 10000 ms; loadAppMetadata later replaces it with a value of at least 1000 ms.
     */
    long sessionTimeout = Math.max(10000L, 1000L);
    /**
     * True from startIdleTimer until startActivity resumes the session or endSessionNow clears it.
     */
    boolean sessionIdle = false;
    /**
     * Set by onChannelInvalid; from then on checkCaller rejects every IPC call.
     */
    private boolean closed;

    /**
     * Both timers are armed by startIdleTimer and cancelled on resume or when jobs are flushed.
     */
    private final DelayedTask idleTask = new IdleTask(this);
    private final DelayedTask endTask = new SessionEndTask(this);
    final Runnable closeTask = new BinderCloseTask(this);

    /** States */
    private final BinderState releasedState = new ReleasedState();
    /**
     * Each state object is created once per binder and reused; transitions return one of these
     * fields.
     */
    private final BinderState unboundState = new UnboundState(this);
    final BinderState flushedState = new FlushedState(this);
    private final BinderState invalidState = new InvalidState(this);
    final BinderState boundState = new BoundState(this);

    /**
     * Starts in the bound state; loadAppMetadata runs last because it calls into sender and
     * binderRegistry.
     */
    public CapptainBinder(String packageName, String appKey, String deviceId,
	    Bundle defaultInfo, Bundle extraInfo, CapptainClient channel,
	    BinderRegistry binderRegistry) {

	this.packageName = packageName;
	this.appKey = appKey;
	this.logger = new Logger(packageName + ": ");
	this.binderRegistry = binderRegistry;
	this.state = this.boundState;

	this.deviceId = deviceId;
	this.defaultInfo = defaultInfo;
	this.extraInfo = extraInfo;
	this.scheduler = new Scheduler(AppContext.getContext());
	// Maps job name to job id; the file name is fixed, so all binders in this process share one
	// store.
	this.jobStore = AppContext.getContext().getSharedPreferences(
		"capptain.jobs" /* NOI18N */, Context.MODE_PRIVATE);

	sender = channel.createSender(packageName, appKey, this);

	// load application metadata
	loadAppMetadata();
    }

    public final String getPackageName() {
	return packageName;
    }

    // Intent registration

    public final void registerIntent(Intent intent) {
	// The state is told only after the set changes; an empty set makes checkCaller refuse IPC
	// calls.
	boundIntents.add(new IntentWrapper(intent));
	state = state.onIntentRegistered();
    }

    public final void unregisterIntent(Intent intent) {
	// Removal uses a new wrapper, so it depends on IntentWrapper equality matching the wrapper
	// that was registered.
	boundIntents.remove(new IntentWrapper(intent));
	state = state.onIntentUnregistered();
    }

    public final boolean isReportPackages() {
	return reportPackages;
    }

    public final boolean isReportLocation() {
	return reportLocation;
    }

    /**
     * The location is always stored, so loadAppMetadata can still send it if reporting is turned
     * on later.
     */
    public final void setLocation(LocationInfo location, String locationId) {
	this.location = location;
	this.locationId = locationId;
	if (reportLocation)
	    reportLocation();
    }

    private void reportLocation() {
	PackageNameExtension ext = new PackageNameExtension("location");
	String msgId = newId();
	ext.setAttribute("id", msgId);
	ext.setAttribute("infoid", infoId);
	addLocationId(ext);
	// The packet body is the encoded location; the id and infoid attributes tie it to the current
	// info packet.
	ext.setText(location.encode());

	sender.send(ext);
	if (Logger.enabled)
	    logger.info("Location triggered lat=" + location.getLatitude() + " lon="
		    + location.getLongitude() + " country=" + location.getCountry() + " region="
		    + location.getRegion() + " locality=" + location.getLocality());
    }

    private void addLocationId(PackageNameExtension ext) {
	// A "locid" attribute is added only when a location is known and reporting is on, so no id is
	// attached while reporting is off.
	if (location != null && reportLocation)
	    ext.setAttribute("locid", locationId);
    }

    public final void reportCrash(String crashType, String crashLocation,
	    String stackTrace) {
	// The crash id hashes the crash type plus its location, so identical crashes share an id.
	// When the location is null, only the type is hashed.
	String exceptionId = StringHasher.hash(crashLocation != null ? crashType
		+ crashLocation : crashType);
	// Runs on the calling thread rather than through runOnHandler, so no caller or thread check
	// applies here.
	PackageNameExtension crashExt = new PackageNameExtension("crash");
	String msgId = newId();
	crashExt.setAttribute("id", msgId);
	crashExt.setAttribute("infoid", infoId);
	crashExt.setAttribute("sid", sessionId);
	crashExt.setAttribute("crashid", exceptionId);
	crashExt.setContent(stackTrace);

	sender.send(crashExt);
	logger.info("Crash triggered:\n" + stackTrace);
	// A crash during an active, non-idle session arms the same timers as endActivity.
	if (sessionId != null && !sessionIdle)
	    startIdleTimer();
    }

    public final void onChannelDetached() {
	// The state transition runs first; persistence is dropped after it.
	state = state.onChannelDetached();
	persistent = false;
    }

    public final void onBinderKilled() {
	state = state.onBinderKilled();
    }

    /** State transition actions */

    final BinderState acquireState() {
	// Registers this binder with the registry and moves it to the unbound state.
	binderRegistry.acquire(this);
	return unboundState;
    }

    final BinderState releaseState() {
	// The binder no longer holds the registry or the sender after release.
	binderRegistry = null;
	sender = null;
	return releasedState;
    }

    final BinderState reconnect() {
	// Metadata is reloaded before reconnecting, so a changed app key or other settings reach the
	// sender first.
	this.loadAppMetadata();
	this.sender.reconnect();
	return invalidState;
    }

    /**
     * Sends endSession for the current sid, then clears the session fields so the next
     * startActivity opens a new session.
     */
    final void endSessionNow() {
	// session end
	PackageNameExtension endSessionExt = new PackageNameExtension("endSession");
	endSessionExt.setAttribute("sid", sessionId);
	addLocationId(endSessionExt);

	sender.send(endSessionExt);
	logger.info("Session ended");
	sessionId = null;
	activityName = null;
	activityExtras = null;
	sessionIdle = false;
    }

    private void sendEndJob(String jobId) {
	// job end
	PackageNameExtension endJobExt = new PackageNameExtension("endJob");
	endJobExt.setAttribute("jobid", jobId);
	addLocationId(endJobExt);

	sender.send(endJobExt);
    }

    private void flushJobs() {
	// end opened session
	if (this.sessionId != null) {
	    // Pending timers are cancelled first so they cannot fire later against a session that has
	    // just ended.
	    if (this.idleTask.isScheduled())
		this.idleTask.cancel();
	    if (this.endTask.isScheduled())
		this.endTask.cancel();
	    this.endSessionNow();
	}

	// end opened Jobs
	Map map = jobStore.getAll();
	for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
	    Entry entry = (Entry) iter.next();
	    // Each stored value is the job id that startJob generated for the key's job name.
	    String jobId = entry.getValue().toString();
	    sendEndJob(jobId);
	    logger.info("Job " + entry.getKey() + " ended");
	}
	// The store is cleared only after every endJob packet has been handed to the sender.
	jobStore.edit().clear().commit();
    }

    private void runOnHandler(final Runnable task) {
	try {
	    // Caller pid and uid are read here on the binder thread; on the handler thread these calls
	    // would report this process instead.
	    final int pid = android.os.Binder.getCallingPid();
	    final int uid = android.os.Binder.getCallingUid();
	    // ensure we run on UI thread and check caller package
	    if (Thread.currentThread() == AppContext.getThread())
		// already on UI thread
		// check caller and run
		{
		    // On the app thread, a failed check or task throws straight to the outer catch, which
		    // logs it.
		    checkCaller(uid, pid);
		    task.run();
		}
	    else {
		// Exceptions thrown inside the posted task are logged instead of propagated. The IPC
		// caller never sees argument or state errors raised after the post. A refused
		// FutureTask is cancelled, so that a caller waiting on it returns.
		handler.post(new Runnable() {
		    // Runs later on the app thread, so the IPC call has already returned when checks or
		    // the task run.
		    public final void run() {
			try {
			    checkCaller(uid, pid);
			    task.run();
			} catch (RuntimeException error) {
			    logger.error(error.getMessage());
			    if (task instanceof FutureTask)
				((FutureTask) task).cancel(false);
			}
		    }
		});
	    }
	} catch (RuntimeException error) {
	    // Logs failures raised on the synchronous path; cancelling a FutureTask lets a waiting
	    // getInfo return.
	    logger.error(error.getMessage());
	    if (task instanceof FutureTask)
		((FutureTask) task).cancel(false);
	}
    }

    private void checkCaller(int callerUid, int callerPid) {
	// A mismatch raises a junit assertion Error, which the RuntimeException handlers in
	// runOnHandler do not catch.
	Assert.assertEquals(AppContext.getThread(),
		Thread.currentThread());
	if (closed)
	    throw new IllegalStateException("Backend is closed");
	if (boundIntents.isEmpty())
	    throw new IllegalStateException("IPC call while unbound");
	// Several packages can share one uid; the call passes if any of them equals packageName.
	String[] packages = AppContext.getContext().getPackageManager()
		.getPackagesForUid(callerUid);
	for (int i = 0; i < packages.length; i++) {
	    if (packages[i].equals(packageName))
		return;
	}
	throw new SecurityException("Invalid caller pid=" + callerPid + " uid="
		+ callerUid);
    }

    /**
     * Loads application metadata (app key, etc.), and sends application info
     * (only if it changed).
     */
    private void loadAppMetadata() {
	// Both values stay null if the package is not found, which leads to default settings and no
	// app key change.
	String packageAppKey = null;
	android.content.pm.ApplicationInfo applicationInfo = null;
	Context ctx = AppContext.getContext();
	try {
	    applicationInfo = ctx.getPackageManager().getApplicationInfo(
		    packageName, PackageManager.GET_META_DATA);
	    packageAppKey = AppContext.getAppKey(packageName);
	} catch (PackageManager.NameNotFoundException e) {
	    // keep default values
	}
	Bundle metaData;
	metaData = applicationInfo == null ? null : applicationInfo.metaData;
	// A missing package or missing metadata gives an empty bundle, so every option below takes its
	// default.
	if (metaData == null)
	    metaData = new Bundle();

	// load required options or their default values
	this.reportPackages = metaData.getBoolean(
		"capptain:reportPackages", false);
	boolean newReportLocation = metaData.getBoolean(
		"capptain:reportLocation", false);
	// Only a change from off to on with a known location sends a packet; the flag is still false
	// inside reportLocation, so that packet carries no locid.
	if (!reportLocation && newReportLocation && location != null)
	    reportLocation();
	reportLocation = newReportLocation;
	// For example, -5 becomes 10000, 500 is raised to 1000, and 30000 is kept.
	long newTimeout = metaData.getInt("capptain:sessionTimeout",
		10000);
	this.sessionTimeout = newTimeout < 0 ? 10000L
		: newTimeout;
	this.sessionTimeout = Math.max(1000L, sessionTimeout);
	// load burst threshold
	long thresholdDelay = metaData.getInt(
		"capptain:burstThreshold", 0);
	// Burst threshold and connection delay default to 0 when absent from metadata.
	this.sender.setBurstThreshold(thresholdDelay);

	// load connection delay
	long connectionDelay = metaData.getInt(
		"capptain:connection:delay", 0);
	this.sender.setConnectionDelay(connectionDelay);

	// load desired persistence
	this.persistent = metaData.getBoolean("capptain:persistent", false);
	// store or remove from persistence registry
	SharedPreferences.Editor editor = AppContext.getContext()
		.getSharedPreferences(CapptainService.class.getName(),
			Context.MODE_PRIVATE).edit();
	if (persistent)
	    editor.putString(packageName, ""); // NOI18N
	else
	    editor.remove(packageName);
	editor.commit();

	// The registry is refreshed after the persistence entry has been committed.
	binderRegistry.refresh();

	/* send ApplicationInfo packet */
	boolean appKeyChanged = packageAppKey != null
		&& !appKey.equals(packageAppKey);
	if (appKeyChanged) {
	    appKey = packageAppKey;
	    sender.setAppKey(packageAppKey);
	}
	sendInfo(!appKeyChanged);
    }

    /**
     * With checkUpgrade, nothing happens if the stored version code equals the installed one. The
     * first call, with no stored version, sends info without flushing. A change, such as 3 to 4,
     * flushes the session and jobs first and then sends info.
     */
    private void sendInfo(boolean checkUpgrade) {

	PackageInfo pi = null;

	try {
	    pi = AppContext.getContext().getPackageManager()
		    .getPackageInfo(packageName, 0);
	} catch (PackageManager.NameNotFoundException e) {
	    // If the package is not found, nothing is sent and the previous infoId stays in use.
	    return;
	}

	// get version code to see if we need to send info
	if (checkUpgrade && appVersionCode != null
		&& pi.versionCode == appVersionCode.intValue()) {
	    return;
	}

	// flush session and jobs on upgrade
	if (checkUpgrade && appVersionCode != null)
	    flushJobs();

	// record version and application info for the following events
	this.appVersionCode = pi.versionCode;
	// Starts from a copy of defaultInfo; extraInfo entries then override keys with the same name.
	this.infoBundle = new Bundle(defaultInfo);
	infoBundle.putAll(extraInfo);
	infoBundle.putInt("applicationVersionCode",
		appVersionCode.intValue());
	infoBundle.putString("applicationVersionName",
		pi.versionName);
	// Only values are concatenated, in keySet iteration order, so the hash depends on values and
	// that order, not on key names.
	StringBuilder sb = new StringBuilder();
	for (Iterator iter = infoBundle.keySet().iterator(); iter.hasNext();) {
	    String key = (String) iter.next();
	    sb.append(infoBundle.get(key));
	}
	this.infoId = StringHasher.hash(sb.toString());
	PackageNameExtension ext = new PackageNameExtension("info");
	String msgId = newId();
	ext.setAttribute("id", msgId);
	ext.setAttribute("infoid", infoId);
	ext.setContent(BundleSerializer.serialize(infoBundle));

	sender.send(ext);
    }

    static String newId() {
	// A random UUID with its four hyphens removed gives a 32-character id.
	return UUID.randomUUID().toString()
		.replaceAll("-" /* NOI18N */, ""); //$NON-NLS-1$
    }

    /** ************* Implementation of ICapptain Service */

    public final void startActivity(final String activity, final Bundle params) {
	runOnHandler(new Runnable() {
	    public final void run() {
		// check name
		if ("".equals(activity))
		    throw new IllegalArgumentException(
			    "Activity name cannot be empty"); /* NOI18N */
		// End timer
		if (sessionIdle) {
		    // Resuming cancels both timers, so an idle session continues with its current sid.
		    logger.debug("Session resumed");
		    // ensure timer is stopped
		    if (idleTask.isScheduled())
			idleTask.cancel();
		    endTask.cancel();
		    // continue session
		    sessionIdle = false;
		}

		// start session if not started
		if (sessionId == null) {
		    // A new session gets a fresh sid, and startSession carries the current infoId.
		    sessionId = newId();
		    PackageNameExtension startSessionExt = new PackageNameExtension(
			    "startSession");
		    startSessionExt.setAttribute(
			    "infoid",
			    infoId);
		    startSessionExt.setAttribute(
			    "sid",
			    sessionId);

		    sender.send(startSessionExt);
		    if (activity == null)
			logger.info("Session started (default activity)");
		    else
			logger.info("Session started");
		}

		// check params
		String paramsString = params == null ? null
			: BundleSerializer.serialize(params);

		// start activity if not already done
		if (!String.valueOf(activity).equals(
			String.valueOf(activityName))
			|| !String.valueOf(paramsString).equals(
				String.valueOf(activityExtras))) {
		    activityName = activity;
		    activityExtras = paramsString;

		    String msgId = newId();
		    PackageNameExtension startActivityExt = new PackageNameExtension(
			    "activity");
		    startActivityExt.setAttribute("id", msgId);
		    startActivityExt.setAttribute("sid",
			    sessionId);
		    startActivityExt.setAttribute("name",
			    activity);
		    startActivityExt.setParams(params);
		    sender.send(startActivityExt);
		    logger.info("Activity '"
			    + (activity == null ? "default" : activity)
			    + "' started");
		}
	    }

	});
    }

    /**
     * Does not end the session; it only arms the idle and end timers, and a second call while idle
     * is refused.
     */
    public final void endActivity() {
	runOnHandler(new Runnable() {
	    public final void run() {
		// ending session

		if (sessionId == null)
		    throw new IllegalStateException(
			    "Cannot end activity, no activity started"); // NOI18N
		if (sessionIdle)
		    throw new IllegalStateException("Activity already ended"
			    + " (session is idle),"
			    + " this is not an error if you"
			    + " see this when leaving a tab" + " activity."); // NOI18N
		startIdleTimer();
	    }

	});
    }

    /**
     * The end timer uses sessionTimeout and the idle timer fixed 1000 ms; since sessionTimeout is
     * at least 1000 after loading metadata, the end is never scheduled before the idle task.
     */
    final void startIdleTimer() {
	// start idle timer
	scheduler.schedule(endTask, sessionTimeout);
	sessionIdle = true;
	scheduler.schedule(idleTask, 1000L);
	logger.debug("Session will be idle in 1000 ms");
	logger.debug("Session will be ended in " + sessionTimeout + " ms");
    }

    /**
     * Starting a job name that is already stored replaces its id in jobStore.
     */
    public final void startJob(final String name, final Bundle params) {
	runOnHandler(new Runnable() {
	    public final void run() {
		// check name
		if (name == null)
		    throw new IllegalArgumentException(
			    "null name not allowed"); /* NOI18N */

		String msgId = newId();
		PackageNameExtension startJobExt = new PackageNameExtension(
			"startJob");
		startJobExt.setAttribute("infoid", infoId);
		startJobExt.setAttribute("jobid", msgId);
		startJobExt.setAttribute("name", name);
		startJobExt.setParams(params);

		// The id is stored before sending, so endJob and job events can find it by name.
		jobStore.edit().putString(name, msgId).commit(); // NOI18N
		sender.send(startJobExt);
		logger.info("Job '" + name + "' started");
	    }

	});
    }

    public final void endJob(final String name) {
	runOnHandler(new Runnable() {
	    public final void run() {
		// check if job already started
		String jobId = jobStore.getString(name, null);

		// Ending a job that was never started, or was already ended or flushed, is rejected.
		if (jobId == null)
		    throw new IllegalArgumentException(
			    "Cannot end job '" + name + "' : not started"); // NOI18N
		// The id is removed before sendEndJob, so a second endJob for the same name fails.
		jobStore.edit().remove(name).commit();

		sendEndJob(jobId);
		logger.info("Job '" + name + "' ended");
	    }

	});
    }

    /**
     * Carries no sid, so it is valid with or without an active session.
     */
    public final void sendEvent(final String name, final Bundle params) {
	runOnHandler(new Runnable() {
	    public final void run() {
		// check name
		if (name == null)
		    throw new IllegalArgumentException(
			    "null name not allowed");

		String msgId = newId();
		PackageNameExtension eventExt = new PackageNameExtension(
			"event");
		eventExt.setAttribute("id", msgId);
		eventExt.setAttribute("infoid", infoId);
		addLocationId(eventExt);
		eventExt.setAttribute("name", name);
		eventExt.setParams(params);
		sender.send(eventExt);
		logger.info("Event '" + name + "' triggered");
	    }

	});
    }

    public final void sendSessionEvent(final String name, final Bundle params) {
	runOnHandler(new Runnable() {
	    public final void run() {
		// check name
		if (name == null)
		    throw new IllegalArgumentException(
			    "null name not allowed");

		// Session events need an active session; an idle session still counts, since its sid is
		// kept.
		if (sessionId == null)
		    throw new IllegalStateException(
			    "Cannot send session event: session not started"); // NOI18N

		String msgId = newId();
		PackageNameExtension eventExt = new PackageNameExtension(
			"event");
		eventExt.setAttribute("id", msgId);
		eventExt.setAttribute("infoid", infoId);
		addLocationId(eventExt);
		eventExt.setAttribute("sid",
			sessionId);
		eventExt.setAttribute("name", name);
		eventExt.setParams(params);
		sender.send(eventExt);

		logger.info("Event '" + name + "' (for Session) triggered");
	    }

	});
    }

    /**
     * The job must be stored in jobStore; its id is attached as "jobid".
     */
    public final void sendJobEvent(final String name,
	    final String jobName, final Bundle params) {
	runOnHandler(new Runnable() {
	    public final void run() {
		// check job
		String jobId = jobStore.getString(jobName, null);

		if (jobId == null)
		    throw new IllegalArgumentException(
			    "Cannot send job event, no such"
				    + " job: '" + jobName + "'"); // NOI18N

		String msgId = newId();
		PackageNameExtension eventExt = new PackageNameExtension(
			"event");
		eventExt.setAttribute("id", msgId);
		eventExt.setAttribute("infoid", infoId);
		addLocationId(eventExt);
		eventExt.setAttribute("jobid", jobId);
		eventExt.setAttribute("name", name);
		eventExt.setParams(params);

		sender.send(eventExt);

		logger.info("Event '" + name + "' (for Job '" + jobName
			+ "') triggered");
	    }

	});
    }

    /**
     * Same structure as sendEvent but with an "error" packet name.
     */
    public final void sendError(final String name, final Bundle params) {
	runOnHandler(new Runnable() {
	    public final void run() {
		// check name
		if (name == null)
		    throw new IllegalArgumentException(
			    "null name not allowed");

		String msgId = newId();
		PackageNameExtension errorExt = new PackageNameExtension(
			"error");
		errorExt.setAttribute("id", msgId);
		errorExt.setAttribute("infoid", infoId);
		addLocationId(errorExt);
		errorExt.setAttribute("name", name);
		errorExt.setParams(params);
		sender.send(errorExt);

		logger.info("Error '" + name + "' triggered");
	    }

	});
    }

    /**
     * Like sendSessionEvent, this requires a current sid.
     */
    public final void sendSessionError(final String name, final Bundle params) {
	runOnHandler(new Runnable() {
	    public final void run() {
		// check name
		if (name == null)
		    throw new IllegalArgumentException(
			    "null name not allowed");

		if (sessionId == null)
		    throw new IllegalStateException(
			    "Cannot send session" + " error:"
				    + " session not started"); // NOI18N

		String msgId = newId();
		PackageNameExtension errorExt = new PackageNameExtension(
			"error");
		errorExt.setAttribute("id", msgId);
		errorExt.setAttribute("infoid", infoId);
		addLocationId(errorExt);
		errorExt.setAttribute("sid",
			sessionId);
		errorExt.setAttribute("name", name);
		errorExt.setParams(params);
		sender.send(errorExt);

		logger.info("Error '" + name + "' (for Session) triggered");
	    }

	});
    }

    /**
     * The name is checked before the job lookup, so a null name fails even when the job exists.
     */
    public final void sendJobError(final String name, final String jobName,
	    final Bundle params) {
	runOnHandler(new Runnable() {
	    public final void run() {
		// check name
		if (name == null)
		    throw new IllegalArgumentException(
			    "null name not allowed");

		// check job
		String jobId = jobStore.getString(jobName, null);
		if (jobId == null)
		    throw new IllegalArgumentException(
			    "Cannot send job error, no such"
				    + " job: '" + jobName + "'"); // NOI18N

		String msgId = newId();
		PackageNameExtension errorExt = new PackageNameExtension(
			"error");
		errorExt.setAttribute("id", msgId);
		errorExt.setAttribute("infoid", infoId);
		addLocationId(errorExt);
		errorExt.setAttribute("jobid", jobId);
		errorExt.setAttribute("name", name);
		errorExt.setParams(params);
		sender.send(errorExt);

		logger.info("Error '" + name + "' (for Job '" + jobName
			+ "') triggered");
	    }

	});
    }

    public final void sendXMPPMessage(final Bundle params) {
	runOnHandler(new Runnable() {
	    public final void run() {
		// check address
		if (!params.containsKey("to"))
		    throw new IllegalArgumentException("sendMessage:"
			    + " missing 'to' parameter"); // NOI18N

		XmppMessage msg;
		// Only "to" is required; the other fields are read and may be null.
		msg = new XmppMessage(params
			.getString("to"));
		msg.setId(params
			.getString("id"));
		msg.setSubject(params
			.getString("subject"));
		msg.setThread(params
			.getString("thread"));
		msg.setBody(params
			.getString("body"));
		// A missing or unknown type makes fromString throw, and the message keeps its default
		// type.
		try {
		    msg.setType(XmppMessage.MessageType.fromString(params
			    .getString("type")));
		} catch (RuntimeException e) {
		    // keep default message type
		}
		Bundle xmlExt = params
			.getBundle("extensions");
		// Each extension value is parsed as XML; a parse or read failure aborts the whole message
		// through runOnHandler's logging.
		if (xmlExt != null)
		    for (Iterator iter = xmlExt.keySet().iterator(); iter
			    .hasNext();) {
			String key = (String) iter.next();
			try {
			    msg.addExtension(new XmlElement(xmlExt
				    .getString(key)));
			} catch (XmlPullParserException e) {
			    throw new IllegalArgumentException(e);
			} catch (IOException e) {
			    throw new IllegalArgumentException(e);
			}
		    }
		sender.send(msg);
	    }

	});
    }

    public final void sendMessageToDevice(final String address,
	    final String title, final String message) {
	runOnHandler(new Runnable() {
	    public final void run() {
		// The sender receives the address, title and message text without changes.
		sender.sendToDevice(address, title, message);
	    }
	});
    }

    public final String getDeviceId() {
	return deviceId;
    }

    public final void sendAppInfo(final Bundle params) {
	runOnHandler(new Runnable() {

	    public final void run() {
		// Unlike most packets, this one has no id or infoid attribute and carries the serialized
		// params as its content.
		PackageNameExtension ext = new PackageNameExtension(
			"appInfo");
		String serializedParams = BundleSerializer.serialize(params);
		ext.setContent(serializedParams);
		sender.send(ext);
		logger.info("Application Info triggered: "
			+ serializedParams);
	    }
	});
    }

    public final Bundle getInfo() {
	// The FutureTask returns this same bundle. On the app thread it runs inline; otherwise get()
	// waits until the handler runs it.
	final Bundle result = new Bundle();
	FutureTask task = new FutureTask(new Runnable() {
	    public final void run() {
		// rebuild a copy of infos
		result.putAll(infoBundle);
	    }

	}, result);
	// execute, on UI thread wait for result
	runOnHandler(task);
	try {
	    // If the task was cancelled or failed, get() throws, and the bundle as filled so far,
	    // possibly empty, is returned.
	    return (Bundle) task.get();
	} catch (Exception e) {
	    return result;
	}
    }

    public final void sendC2DMRegistrationId(final String registrationId) {
	runOnHandler(new Runnable() {

	    public final void run() {
		// Null and empty ids are both rejected by TextUtils.isEmpty.
		if (TextUtils.isEmpty(registrationId))
		    throw new IllegalArgumentException(
			    "registrationId must not be empty.");

		sender.sendRegistrationId(registrationId);
	    }

	});
    }

    public final void sendReachFeedback(final String kind,
	    final String contentId, final String status,
	    final Bundle params) {
	runOnHandler(new Runnable() {

	    public final void run() {
		// Content is set only when params are given; the log shows null extras in that case.
		PackageNameExtension ext = new PackageNameExtension(
			"reach");
		ext.setAttribute("kind", kind);
		ext.setAttribute("contentid", contentId);
		ext.setAttribute("status", status);
		String serializedParams = null;
		if (params != null) {
		    serializedParams = BundleSerializer.serialize(params);
		    ext.setContent(serializedParams);
		}
		sender.send(ext);
		logger.info("Reach feedback: kind=" + kind + " contentid="
			+ contentId + " status=" + status + " extras="
			+ serializedParams);
	    }
	});
    }

    /** ************* BinderBackend implementation *********** */

    @Override
    public final void onChannelUnboundAndFlushed() {
	// Like the other lifecycle callbacks, the state decides the next state.
	state = state.onChannelUnboundAndFlushed();
    }

    @Override
    public final void onChannelInvalid() {
	// Pending job ids are discarded without endJob packets, and the binder stops accepting IPC
	// calls.
	jobStore.edit().clear().commit();
	closed = true;
    }

    public final void setInfoBundle(Bundle infos) {
	this.extraInfo = infos;
	// New extra info always rebuilds the bundle and sends an info packet, with no version check.
	sendInfo(false);
    }

    public final void flush() {
	// Ends the open session and all stored jobs, sending an end packet for each.
	flushJobs();
    }

    protected final void finalize() {
    }

}
