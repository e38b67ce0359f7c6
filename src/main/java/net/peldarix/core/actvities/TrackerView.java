package net.peldarix.core.actvities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import net.peldarix.core.LegLoaderListener;
import net.peldarix.core.R;
import net.peldarix.core.business.leg.NativeLegStateListener;
import net.peldarix.core.business.race.SimulationDisplayService;
import net.peldarix.core.business.race.SimulationManager;
import net.peldarix.core.business.time.TimeChangeListener;
import net.peldarix.core.business.time.TimeManager;
import net.peldarix.core.utils.TypefaceManager;
import net.peldarix.core.view.IInfoInterface;
import net.peldarix.core.view.display3d.Display3DView;
import net.peldarix.core.view.timeline.TimeLineController;

/**
 * 
 * Vue qui affiche la simulation.
 * Son principal r?le est de cr?er la surface de rendu 3D et elle h?berge 
 * le timeLine.
 *
 */
public class TrackerView extends FrameLayout implements
				TimeChangeListener, IInfoInterface,LegLoaderListener
{
	
	/*----   Constantes     ----*/
	
	public static final String DATA_LOADED_INTENT_EXTRA ="net.peldarix.core.dataLoaded";
	
	private static final int DIALOG_PAUSED_ID = 0;

	private static final int SECOND_TO_MILLISECOND = 1000;

	private static final long MAX_VALUE_SEEK_BAR = 200000;


	/* ---- La r?ference ? l'activite propri?taire  ----*/
	
	private Activity m_activity;

	/*---- Les classes m?tiers  ----*/
	
	private SimulationManager m_simuManager;
	
	/*---- Les variables propres ? la g?stion de la simulation ---*/
	
	private boolean m_isPlaying = false;
	
	private float m_percent = 0;
	
	private long m_timestamp;
	
	private boolean m_weather = false;
	
        private boolean m_initRace = false;
        
	private NativeLegStateListener m_legLoaderPublisher; 
        
	/*----  La surface de rendu ----*/
	
	private Display3DView mView;
	
	/*---- Les éléments de la vue ----*/
	
	private TimeLineController m_timeLineController;
	
	private ImageButton m_play;
	
	private Button m_weatherButton;
	
	private PowerManager.WakeLock m_wakeLock;
	
	private View m_WaitingScreen;
	
	private Typeface m_typeFace;
	
	/*----   gestion des notifications Capptain    ----*/
	
	private IntentFilter intentFilter;

	public TrackerView(Context context, AttributeSet attrs)
	{
		super(context,attrs);
	}
	
	/**
	 * The activity must be set before anything else is used: it drives the full onCreate and
	 * onStart setup, and every other method dereferences m_activity.
	 */
	public void setActivity(Activity activity){
		m_activity=activity;
		onCreate();
		onStart();
	}
	
	public void onCreate()
	{
		Log.v(getClass().getCanonicalName(),"onCreate");
		// -- on configure l'enregistrement des notications capptain
		intentFilter = new IntentFilter ("com.evriza.capptain.intent.extra.MESSAGE");
        // Registered on the owning activity, so onDestroy must run to unregister it.
        m_activity.registerReceiver(m_receivedNotifReceiver, intentFilter);
        // -- on create Typeface 
        m_typeFace = TypefaceManager.getTypeface(m_activity, "arial.ttf");
        // -- on creer le simuManager
	
		m_simuManager = new SimulationManager();
		// Lets the manager call back waiting, setVisibleTimeLine and setVisibleDateLabel on this
		// view.
		m_simuManager.setInfoInterface(this);
		// on cr?er la surface de rendu
		createOpenGLView();
		// on creer les autres composants de la surface vues comme le slide bar et les boutons
		createMainLayout();
		// -- on cree l'écran d'attente 
		m_WaitingScreen = LayoutInflater.from(m_activity).inflate(R.layout.progressive_dialog, null);
	    // A clickable overlay added last sits on top of the children and absorbs touches while
	    // loading.
	    m_WaitingScreen.setClickable(true);
		ViewGroup.LayoutParams params=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		addView(m_WaitingScreen,params);
	}
	
	
	public void onStart()
	{
		Log.v(getClass().getCanonicalName(),"onStart");
		m_simuManager.initialize();
		waiting(true);
	}
	
	public void onResume() {
		Log.d(getClass().getCanonicalName(),"onResume");
		 // On récupère le PowerManager.
        PowerManager powerManager = (PowerManager) m_activity.getSystemService(Context.POWER_SERVICE);
        // On instancie le WakeLock.
        m_wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
        m_wakeLock.acquire();
        // Drop the native listener from the previous run before reloading, so the leg loaded next
        // goes through the init-race branch of onCurrentLegLoaded.
        if (m_legLoaderPublisher!=null){
			m_legLoaderPublisher.removeLoadLeg(this);
			m_legLoaderPublisher=null;
        }
       	// Set before needToLoadLeg so the first onCurrentLegLoaded after resume is treated as the
       	// race start.
       	m_initRace=true;
        m_simuManager.needToLoadLeg(this);
        m_simuManager.resume();
        mView.onResume();
        // The waiting screen stays up until onCurrentLegLoaded, onLegLoadingFailed or
        // initAfter3DContext clears it.
        waiting(true);
    }
	
	public void onPause()
	{
		Log.v(getClass().getCanonicalName(),"onPause");
		// onPause assumes onResume has run at least once; otherwise m_wakeLock is null here.
		if (m_wakeLock.isHeld())
		{
			m_wakeLock.release();
		}
		m_simuManager.pause();
		System.gc();
	}
	
	public void onStop()
	{
		Log.v(getClass().getCanonicalName(),"onStop");
		// Unsubscribes from leg-state events before the manager is released, so no callback
		// reaches a released manager.
		if (m_legLoaderPublisher!=null){
			m_legLoaderPublisher.removeLoadLeg(this);
			m_legLoaderPublisher=null;
		}
		m_simuManager.release();
		System.gc();
	}
	
	public void onDestroy(){
	  Log.v(getClass().getCanonicalName(),"onDestroy");
	   // The GL view is paused only here, at destroy; onPause leaves it running.
	   mView.onPause();
	  // Balances the registerReceiver call in onCreate; it needs the activity passed to
	  // setActivity.
	  if (m_activity != null) {
	      m_activity.unregisterReceiver(m_receivedNotifReceiver);
	    }
	}
	
	/*--------------------------------*/
	/*----- METHODE DE LA CLASSE -----*/
	/*--------------------------------*/
	
	private void createMainLayout(){
		// la creation des boutons
		this.createButton();
		// la creation de la TimeLine
		this.createTimeLine();
	}
	
	private void createOpenGLView(){
		//Création d'une instance de Display3DView
		 mView = new Display3DView(m_activity,m_simuManager);
		 FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		 // The tracker layout must already be inflated in this view's children; findViewById
		 // returns null otherwise.
		 RelativeLayout trackerLayout = (RelativeLayout) findViewById(R.id.trackerLayout);
		 //Ajout de la vue OpenGL au layout du tracker
		 trackerLayout.addView(mView,layoutParams);
	}

	/**
	 * Runs once the 3D context exists; it hides the waiting screen and starts refreshing.
	 */
	public void initAfter3DContext(){
		
		SimulationDisplayService.getInstance().getInputManager();
		System.gc();
		waiting(false);
		m_simuManager.launchRefresh();
	}
	
	private void createTimeLine(){
		// récupère l'item graphique
		TextView date = (TextView)this.findViewById(R.id.dateLabel);
		date.setTypeface(m_typeFace);
		SeekBar timeLine = (SeekBar)this.findViewById(R.id.timeLine);
		// récupère le time manager
		TimeManager timeManager = m_simuManager.getTimeManager();
		// instancie le manager d'événement du widget
		m_timeLineController = new TimeLineController(date,timeLine);
		timeManager.setTimeInput(m_timeLineController);
		// The seek bar range is 0 to MAX_VALUE_SEEK_BAR, so the positions give 200000 steps of
		// resolution.
		m_timeLineController.setTimeInterval(0, MAX_VALUE_SEEK_BAR);
		// ajoute le timeManager en écouteur d'événements de l'item graphique
		m_timeLineController.addChangeListener(timeManager);
		// ajoute l'item graphique dans le timeManager
		timeManager.addTimeListener(this);
	}
	
	private void createButton(){
		// on créer le bouton play
		m_play = (ImageButton)this.findViewById(R.id.playButton);
		// on lui attribut le bon listener !
		m_play.setOnClickListener(new PlayButtonListener(m_simuManager.getTimeManager()));
		// on créer le bouton pour simuler les météos
		m_weatherButton = ((Button)this.findViewById(R.id.weatherButton));
		// on lui attribut le bon listener !
		m_weatherButton.setOnClickListener(new WeatherButtonListener(m_simuManager.getTimeManager()));
		m_weatherButton.setTypeface(m_typeFace);
	}
	
	/**
	 * Le runnable qui met a jour l'ensemble des informations.
	 * Il renseigne le timeLine (position du curseur du time slider ainsi que le texte) puis modifie l'affiche pour les divers bouton
	 */
	private Runnable updateDisplay = new Runnable(){
		public void run(){
			// déplace le curseur de la seek bar et affiche le nouveau timestamp
			m_timeLineController.setCurrentTime(m_percent, m_timestamp);
			//launch button update
			updateButton();
		}
	};
	
	/**
	 * Met à jour les états des boutons.
	 */
	private void updateButton(){
		//put the button to the good state
		m_play.setSelected(m_isPlaying);
		m_weatherButton.setSelected(m_weather);
	}
	
	/*---- Les méthodes déléguées par le time manager comme le changement d'état MARCHE/ARRET -----*/

	/**
	 * C'est la méthode déléguée par le time manager qui change les états des boutons/de la timeline 
	 *
	 * @param isPlaying
	 *            Si true, l'animation est en cours
	 */
	public void setUpdateState(float percent, long timeStamp, boolean isPlaying, boolean weather) {
		// prepare l'update des boutons
		m_weather = weather;
		m_isPlaying = isPlaying;
		// deplace la seek bar du timeLine
		m_percent = percent;
		// met à jour le texte de celui-ci
		m_timestamp = timeStamp;
		// appel le thread principal afin d'actualiser les opérations !
		m_activity.runOnUiThread(updateDisplay);
	}

	/**
	 * Tracks the requested overlay state so repeated calls with the same value post nothing.
	 */
	private boolean m_waitingState=false;
	@Override
	public void waiting(boolean isWaiting) {
		try{
			// The flag changes before the runnable runs, so only the latest request decides
			// whether the overlay shows or hides.
			if (m_waitingState!=isWaiting){
				m_waitingState=isWaiting;
				m_activity.runOnUiThread(updateDialogDisplay);
			}
		}catch(IllegalArgumentException e){}
	}
	
	private Runnable updateDialogDisplay=new Runnable()
	{
		public void run(){
			
			if(m_waitingState)
			{
				showInternDialog();
			}
			else 
			{
				hideInternDialog();
			}
		}
	};
	
	private void hideInternDialog()
	{
		if(m_WaitingScreen!=null)
		{
			m_waitingState =false;
			m_WaitingScreen.setVisibility(INVISIBLE);
			m_WaitingScreen.setClickable(false);
		}
	}
	
	private void showInternDialog()
	{
		if(m_WaitingScreen!=null)
		{
			m_waitingState = true;
			m_WaitingScreen.setVisibility(VISIBLE);
			m_WaitingScreen.setClickable(true);
		}
	}
	
	/**
	 * Cr?er le dialog propre ? une activit?
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_PAUSED_ID:
			dialog = new Dialog(m_activity,
					android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setCancelable(false);
			dialog.setContentView(R.layout.progressive_dialog);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

    /**
     * Se lance quand un chargement a echouer
     * @param legId
     *            identifie le leg qui a echoue
     */
   
    public void displayErrorLoadingLeg(int legId) {
        // On créer une boite de dialogue
        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
        builder.setMessage(m_activity.getString(R.string.LoadingLegPopup, "", ""));
        builder.setTitle(R.string.LoadingErrorTitle);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OkButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // on annule le dialog
                dialog.cancel();
                // Et on le ferme
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Notifications capptain
     */
    private final BroadcastReceiver m_receivedNotifReceiver = new BroadcastReceiver() 
    {
      @Override
      public void onReceive(Context context, Intent intent) 
      {
          String title = intent.getStringExtra("TITLE");
          String message = intent.getStringExtra("MESSAGE");
          String idNotif = intent.getStringExtra("ID_NOTIF");
          displayNotifDialog(title,message,idNotif);
      }
    };
    
    private void displayNotifDialog(String title,String message,String idMsg)
    {
        // On créer une boite de dialogue
        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OkButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // on annule le dialog
                dialog.cancel();
                // Et on le ferme
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

	/**
	 * Permet de gérer la visibilité simplement
	 * @param id
	 * 		identifiant de la vue
	 * @param state
	 * 		la visibilité
	 */
	private void updateViewVisibilityById(int id, boolean state){
		 View subView = this.findViewById(id);
		    if(state)
		    	subView.setVisibility(View.VISIBLE);
		    else
		    	subView.setVisibility(View.INVISIBLE);
	}
	
	/*---- Les méthodes déléguées par le activity -----*/
	
	/**
	 * Gére l'affichage du time-line
	 */
	@Override
	public void setVisibleTimeLine(boolean state) {
		updateViewVisibilityById(R.id.global_timeline,state);
	}

	/**
	 * Permet l'affiche de la zone de texte qui affiche le timestamp
	 */
	@Override
	public void setVisibleDateLabel(boolean state) {
		updateViewVisibilityById(R.id.dateLabel,state);
	}
	
	
	    
	    /*-----------------------------*/
		/*-----  LIEN AVEC LE LEG -----*/
		/*-----------------------------*/

	    /**
	     * Appelée quand un leg est chargé.
	     * Cette méthode :
		   *		- transmet l'information au simuManager 
		   * 		- relance le rafraîchissement
	     * @param legId
	     *            identifiant du leg chargé
	     *
	     */
	    
	    public void onCurrentLegLoaded(int legId) {
	      Log.v(getClass().getCanonicalName(),"onCurrentLegLoaded is catch");
	      // The first leg after resume updates the manager and then creates the native listener;
	      // later legs count only while that listener exists.
	      if (m_initRace==true){
	    	  Log.d(getClass().getCanonicalName(),"init race");
	        // indique que la premiere leg a ?t? charg?
	        m_simuManager.updateLegInfo(legId);
	        // indique que le loading a fait son travail de d?marrage !
	        m_initRace =false;
	        // on cr?er le listener de la hal
	        if (m_legLoaderPublisher == null) {   
	          m_legLoaderPublisher = new NativeLegStateListener();
	          m_legLoaderPublisher.setListener(this);
	        }
	      }else if (m_legLoaderPublisher!=null){
	    	  Log.d(getClass().getCanonicalName(),"legLoaderPublisher");
		      m_simuManager.updateLegInfo(legId);
	      }else{
	        Log.e(getClass().getCanonicalName(),"legLoadPublisher is null");
	      }
	      // Every loaded leg, even the unexpected case logged above, clears the overlay and
	      // restarts refresh.
	      waiting(false);
	      m_simuManager.launchRefresh();
	    }

	  @Override
	  public void onLegLoadingFailed(int legId, int errorCode) {
		// A failed load still clears the overlay and restarts refresh, so the view does not stay
		// blocked.
		waiting(false);
		m_simuManager.launchRefresh();
	  }

	  @Override
	  public void onLegLoadingProgress(int legId, float progress) {}

	/**
	 * Only the 3D surface is affected; this frame and its controls keep their visibility.
	 */
	public void setVisibility(int visibility) {
		mView.setVisibility(visibility);
	}

	public void onLegLoadingStarted() {
		// Refresh stops while a leg loads; onCurrentLegLoaded or onLegLoadingFailed restarts it.
		m_simuManager.stopRefresh();
        waiting(true);
	}
  
	
}
