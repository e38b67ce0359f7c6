package com.fenvalix.peldarix.routedurhum;

public final class R {
    public static final class attr {
        public static final int barColor=0x7f010001;
        public static final int highlightColor=0x7f010002;
        public static final int fadeDelay=0x7f010003;
        public static final int fadeDuration=0x7f010004;
        public static final int roundRectRadius=0x7f010005;
        public static final int backgroundColor=0x7f010006;
        public static final int primaryTextColor=0x7f010007;
        public static final int secondaryTextColor=0x7f010008;
        public static final int keywords=0x7f010009;
        public static final int refreshInterval=0x7f01000a;
        public static final int pageWidth=0x7f010000;
    }
    public static final class style {
        public static final int TimeLine=0x7f0a0000;
        public static final int TimeLegDisplay=0x7f0a0001;
        public static final int NotificationText=0x7f0a0002;
        public static final int NotificationTitle=0x7f0a0003;
    }
    public static final class id {
        public static final int body=0x7f0b000e;
        public static final int question_title=0x7f0b000f;
        public static final int LinearLayout1=0x7f0b0017;
        public static final int action=0x7f0b0001;
        public static final int playButton=0x7f0b001c;
        public static final int trackerLayout=0x7f0b0015;
        public static final int choices=0x7f0b0010;
        public static final int mainLayout=0x7f0b0019;
        public static final int title=0x7f0b0003;
        public static final int weatherButton=0x7f0b001b;
        public static final int questions=0x7f0b000d;
        public static final int progressBar1=0x7f0b0018;
        public static final int progressBar=0x7f0b0012;
        public static final int global_timeline=0x7f0b0016;
        public static final int exit=0x7f0b0002;
        public static final int dateLabel=0x7f0b001d;
        public static final int timeLine=0x7f0b001e;
        public static final int spinner=0x7f0b0013;
        public static final int linearLayout1=0x7f0b001a;
        public static final int trackerView=0x7f0b0014;
        public static final int capptain_button_bar=0x7f0b0000;
        public static final int RelativeLayout=0x7f0b0011;
        public static final int capptain_notification_area=0x7f0b0004;
        public static final int capptain_notification_text=0x7f0b0006;
        public static final int capptain_notification_message=0x7f0b0008;
        public static final int capptain_notification_title=0x7f0b0007;
        public static final int capptain_notification_close=0x7f0b000b;
        public static final int capptain_notification_icon=0x7f0b0005;
        public static final int capptain_notification_image=0x7f0b0009;
        public static final int capptain_notification_close_area=0x7f0b000a;
        public static final int capptain_notification_overlay=0x7f0b000c;
    }
    public static final class drawable {
        public static final int pause_button=0x7f020005;
        public static final int play_button_state=0x7f020009;
        public static final int notif_icon=0x7f020004;
        public static final int timeline_thumb=0x7f020012;
        public static final int slidebar_empty=0x7f02000c;
        public static final int play_button_activated=0x7f020008;
        public static final int progress_timeline=0x7f02000a;
        public static final int capptain_content_title=0x7f020002;
        public static final int weather_button_state=0x7f020015;
        public static final int slidebar_button=0x7f02000b;
        public static final int capptain_blank=0x7f020000;
        public static final int ticker_icon=0x7f02000f;
        public static final int time_and_leg_background_straight_side=0x7f020011;
        public static final int capptain_button_bar=0x7f020001;
        public static final int icon=0x7f020003;
        public static final int play_button=0x7f020007;
        public static final int splash_screen=0x7f02000e;
        public static final int weather_button=0x7f020013;
        public static final int time_and_leg_background=0x7f020010;
        public static final int pause_button_activated=0x7f020006;
        public static final int slidebar_full=0x7f02000d;
        public static final int weather_button_activated=0x7f020014;
    }
    public static final class anim {
        public static final int rotate_counterclockwise_animation=0x7f040001;
        public static final int rotate_clockwise_animation=0x7f040000;
    }
    public static final class dimen {
        public static final int dateLabelMarginTop=0x7f080006;
        public static final int spinnerBottomMargin=0x7f080004;
        public static final int seekBarHeight=0x7f080010;
        public static final int rankingListWidth=0x7f080015;
        public static final int timeMarginLeft=0x7f08001a;
        public static final int seekBarPaddingLeft=0x7f08000d;
        public static final int seekBarPaddingRight=0x7f08000e;
        public static final int seekBarMarginRight=0x7f08000f;
        public static final int legMarginLeft=0x7f08001d;
        public static final int legText=0x7f080012;
        public static final int dayPaddingLeft=0x7f080018;
        public static final int rankingListColorViewWidth=0x7f080016;
        public static final int closeItemButtonLeftMargin=0x7f080005;
        public static final int legDisplayInfoTextSize=0x7f080017;
        public static final int timePaddingRight=0x7f08001c;
        public static final int progressBarBottomMargin=0x7f080002;
        public static final int dayPaddingRight=0x7f080019;
        public static final int progressBarHeight=0x7f080003;
        public static final int rankingListMarginTop=0x7f080014;
        public static final int timePaddingLeft=0x7f08001b;
        public static final int timelinePaddingLeft=0x7f08000b;
        public static final int legPaddingRight=0x7f08001f;
        public static final int legPaddingLeft=0x7f08001e;
        public static final int playButtonMarginBottom=0x7f08000a;
        public static final int dateTextSize=0x7f080007;
        public static final int progressBarLeftMargin=0x7f080000;
        public static final int progressBarRightMargin=0x7f080001;
        public static final int weatherButtonMarginBottom=0x7f080009;
        public static final int radiusForText=0x7f080011;
        public static final int radiusLeg=0x7f080013;
        public static final int timelinePaddingTop=0x7f08000c;
        public static final int buttonTextSize=0x7f080008;
        public static final int dateLabelPaddingTop=0x7f080020;
    }
    public static final class string {
        public static final int AppPackage=0x7f060002;
        public static final int Leg=0x7f060011;
        public static final int app_name=0x7f060001;
        public static final int RaceDataUrl=0x7f060004;
        public static final int Boats=0x7f060010;
        public static final int LoadingLegPopup=0x7f06000c;
        public static final int CancelButton=0x7f06000e;
        public static final int daysText=0x7f060013;
        public static final int countdownText=0x7f060014;
        public static final int SharedPreferenceName=0x7f060003;
        public static final int OkButton=0x7f060009;
        public static final int NoNetworkPopup=0x7f06000d;
        public static final int WindButtonText=0x7f06000a;
        public static final int WebappUrl=0x7f060005;
        public static final int dayText=0x7f060012;
        public static final int NoNetworkTitle=0x7f060007;
        public static final int LanguageCode=0x7f06000f;
        public static final int legText=0x7f060015;
        public static final int BoatListTitle=0x7f060008;
        public static final int hello=0x7f060000;
        public static final int LoadingErrorTitle=0x7f060006;
        public static final int LoadingErrorPopup=0x7f06000b;
    }
    public static final class layout {
        public static final int test=0x7f03000e;
        public static final int progressive_dialog=0x7f03000d;
        public static final int capptain_text_announcement=0x7f030008;
        public static final int loading_splash=0x7f03000a;
        public static final int capptain_poll_choice=0x7f030006;
        public static final int main=0x7f03000b;
        public static final int timeline=0x7f03000f;
        public static final int capptain_web_announcement=0x7f030009;
        public static final int capptain_button_bar=0x7f030000;
        public static final int capptain_content_title=0x7f030001;
        public static final int capptain_poll=0x7f030005;
        public static final int capptain_notification_area=0x7f030002;
        public static final int main_screen=0x7f03000c;
        public static final int capptain_notification_system=0x7f030004;
        public static final int capptain_poll_question=0x7f030007;
        public static final int capptain_notification_overlay=0x7f030003;
    }
    public static final class color {
        public static final int black=0x7f070002;
        public static final int blue=0x7f070001;
        public static final int white=0x7f070000;
    }
    public static final class integer {
        public static final int maxCameraAltitude=0x7f090000;
    }
    public static final class raw {
        public static final int halo=0x7f05001e;
        public static final int earth_surface_s1=0x7f050010;
        public static final int tracker_texture=0x7f050025;
        public static final int earth_surface_n2_low=0x7f05000b;
        public static final int background=0x7f050002;
        public static final int earth_surface_s4_low=0x7f050017;
        public static final int boat_cartridge=0x7f050004;
        public static final int media=0x7f050021;
        public static final int tracker_onglet=0x7f050024;
        public static final int earth=0x7f050007;
        public static final int uiboatpanel=0x7f050027;
        public static final int earth_surface_s3_low=0x7f050015;
        public static final int earth_surface_n3=0x7f05000c;
        public static final int earth_surface_s1_low=0x7f050011;
        public static final int earth_surface_s2_low=0x7f050013;
        public static final int earth_surface_n1_low=0x7f050009;
        public static final int earth_surface_s2=0x7f050012;
        public static final int arialbd=0x7f050001;
        public static final int tracker_textures=0x7f050026;
        public static final int boat=0x7f050003;
        public static final int flagboat_usa=0x7f05001d;
        public static final int tracker_dot=0x7f050023;
        public static final int earth_surface_s4=0x7f050016;
        public static final int uiconfig=0x7f050028;
        public static final int earth_surface_n1=0x7f050008;
        public static final int earth_surface_n2=0x7f05000a;
        public static final int earth_surface_n4_low=0x7f05000f;
        public static final int boatcardbridge=0x7f050005;
        public static final int arial=0x7f050000;
        public static final int flagboat_fra=0x7f050019;
        public static final int earth_surface_n4=0x7f05000e;
        public static final int earth_surface_s3=0x7f050014;
        public static final int earth_surface_n3_low=0x7f05000d;
        public static final int legcell=0x7f05001f;
        public static final int legskeleton=0x7f050020;
        public static final int flagboat_oma=0x7f05001b;
        public static final int round_white=0x7f050022;
        public static final int boatpanelskeleton=0x7f050006;
        public static final int flagboat_sui=0x7f05001c;
        public static final int flagboat_gbr=0x7f05001a;
        public static final int flagboat_eur=0x7f050018;
    }
    public static final class styleable {
        public static final int HorizontalPager_pageWidth = 0;
        public static final int PagerControl_fadeDuration = 3;
        public static final int PagerControl_highlightColor = 1;
        public static final int PagerControl_fadeDelay = 2;
        public static final int PagerControl_barColor = 0;
        public static final int PagerControl_roundRectRadius = 4;
        public static final int[] HorizontalPager = {
            0x7f010000
        };
        public static final int[] PagerControl = {
            0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 
            0x7f010005
        };
        public static final int[] com_admob_android_ads_AdView = {
            0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 
            0x7f01000a
        };
        public static final int com_admob_android_ads_AdView_primaryTextColor = 1;
        public static final int com_admob_android_ads_AdView_refreshInterval = 4;
        public static final int com_admob_android_ads_AdView_secondaryTextColor = 2;
        public static final int com_admob_android_ads_AdView_keywords = 3;
        public static final int com_admob_android_ads_AdView_backgroundColor = 0;
    }
}
