package com.tortador;

public final class R {
    public static final class array {
        public static final int autoType_list_preference=0x7f050004;
        public static final int autoType_values_list_preference=0x7f050005;
        public static final int contentUpdate_list_preference=0x7f050002;
        public static final int contentUpdate_values_list_preference=0x7f050003;
        public static final int fontsize_list_preference=0x7f050000;
        public static final int fontsize_values_list_preference=0x7f050001;
    }
    public static final class attr {
        public static final int horizontalScrollViewStyle=0x7f010000;
    }
    public static final class drawable {
        public static final int arrow_left=0x7f020000;
        public static final int arrow_left_default=0x7f020001;
        public static final int arrow_left_press=0x7f020002;
        public static final int arrow_right=0x7f020003;
        public static final int arrow_right_default=0x7f020004;
        public static final int arrow_right_press=0x7f020005;
        public static final int btn_check_off=0x7f020006;
        public static final int btn_check_on=0x7f020007;
        public static final int checkbox_off_background=0x7f020008;
        public static final int checkbox_on_background=0x7f020009;
        public static final int cover=0x7f02000a;
        public static final int ic_dialog_alert=0x7f02000b;
        public static final int ic_menu_agenda=0x7f02000c;
        public static final int ic_menu_preferences=0x7f02000d;
        public static final int ic_menu_refresh=0x7f02000e;
        public static final int ic_menu_search=0x7f02000f;
        public static final int ic_menu_stop=0x7f020010;
        public static final int ico=0x7f020011;
        public static final int icon=0x7f020012;
        public static final int photo_inco=0x7f020013;
        public static final int picerror=0x7f020014;
        public static final int picpreview=0x7f020015;
        public static final int pnp_logo=0x7f020016;
        public static final int tv_icon1=0x7f020017;
        public static final int tv_icon2=0x7f020018;
        public static final int tv_icon3=0x7f020019;
    }
    public static final class id {
        public static final int ArticleContentViewsHorizontalScroller=0x7f08000f;
        public static final int ArticleCount=0x7f080017;
        public static final int ArticleImage=0x7f08000c;
        public static final int ArticleListViewsHorizontalScroller=0x7f080005;
        public static final int ArticleName=0x7f08000e;
        public static final int ArticleReadImage=0x7f08000d;
        public static final int CoverMain=0x7f080010;
        public static final int CurrentPageView=0x7f080008;
        public static final int ImageViewCover=0x7f080011;
        public static final int ImageViewLogo=0x7f080000;
        public static final int NextImage=0x7f08000b;
        public static final int NextPageView=0x7f080009;
        public static final int PageViewsContainer=0x7f080006;
        public static final int PaperGrid=0x7f080013;
        public static final int PreviousImage=0x7f08000a;
        public static final int PreviousPageView=0x7f080007;
        public static final int SyncProgressBar=0x7f080003;
        public static final int SyncProgressIcon=0x7f080002;
        public static final int SyncStatus=0x7f080001;
        public static final int TextViewDateInfo=0x7f080012;
        public static final int TopicImage=0x7f080015;
        public static final int TopicName=0x7f080016;
        public static final int errorText=0x7f080014;
        public static final int rootLayout=0x7f080004;
    }
    public static final class layout {
        public static final int article_list=0x7f030000;
        public static final int article_list_item=0x7f030001;
        public static final int article_view=0x7f030002;
        public static final int cover=0x7f030003;
        public static final int group=0x7f030004;
        public static final int sync_error_box=0x7f030005;
        public static final int topic_list=0x7f030006;
        public static final int topic_list_item=0x7f030007;
    }
    public static final class string {
        public static final int LBSStart=0x7f06000b;
        public static final int app_name=0x7f060000;
        public static final int autoDownload=0x7f060017;
        public static final int autoSyncStarted=0x7f060038;
        public static final int autoSyncStopped=0x7f060039;
        public static final int autoTime=0x7f060019;
        public static final int autoType=0x7f060018;
        public static final int burnedTitle=0x7f06002d;
        public static final int cancel=0x7f060033;
        public static final int catalog=0x7f06002a;
        public static final int checkingVer=0x7f06003a;
        public static final int config=0x7f060025;
        public static final int configAuth=0x7f060041;
        public static final int configAutoDownload=0x7f06004d;
        public static final int configAutoTime=0x7f06004f;
        public static final int configAutoType=0x7f06004e;
        public static final int configCheckVer=0x7f060051;
        public static final int configContentUpdate=0x7f060050;
        public static final int configCurrentDown=0x7f060053;
        public static final int configFontsize=0x7f060049;
        public static final int configPassword=0x7f060046;
        public static final int configPicLoad=0x7f06004a;
        public static final int configPicShow=0x7f06004b;
        public static final int configPreuser=0x7f060044;
        public static final int configReset=0x7f060052;
        public static final int configResetDown=0x7f060055;
        public static final int configSN=0x7f060047;
        public static final int configSync=0x7f06004c;
        public static final int configTotalDown=0x7f060054;
        public static final int configUseSN=0x7f060042;
        public static final int configUseUserPassword=0x7f060043;
        public static final int configUser=0x7f060045;
        public static final int configView=0x7f060048;
        public static final int confirmReset=0x7f06003c;
        public static final int connectErrors=0x7f06000d;
        public static final int contentUpdate=0x7f06001a;
        public static final int contentUpdated=0x7f060026;
        public static final int day=0x7f060029;
        public static final int defaultLBS=0x7f06000a;
        public static final int downJPG=0x7f06001d;
        public static final int enterMode=0x7f060003;
        public static final int enterType=0x7f060002;
        public static final int errorCheckingVer=0x7f06003b;
        public static final int errorGettingAutoTime=0x7f060037;
        public static final int errorGettingPaperList=0x7f060035;
        public static final int errorSubmittingHD=0x7f060040;
        public static final int fontsize=0x7f060014;
        public static final int gettingAutoTime=0x7f060036;
        public static final int gettingPaperList=0x7f060034;
        public static final int groupname=0x7f060004;
        public static final int gsn=0x7f06000f;
        public static final int month=0x7f060028;
        public static final int networkRetry=0x7f06001f;
        public static final int networkTimeout=0x7f06001e;
        public static final int ok=0x7f060032;
        public static final int pages=0x7f06002c;
        public static final int papername=0x7f060005;
        public static final int papertitle=0x7f060006;
        public static final int password=0x7f060013;
        public static final int picLoad=0x7f060015;
        public static final int picShow=0x7f060016;
        public static final int preuser=0x7f060011;
        public static final int productType=0x7f060001;
        public static final int psn=0x7f060010;
        public static final int remAS=0x7f060008;
        public static final int remCS=0x7f060007;
        public static final int remLBS=0x7f060009;
        public static final int startSync=0x7f060023;
        public static final int stopSync=0x7f060024;
        public static final int stopSynchronizing=0x7f06002f;
        public static final int submit=0x7f06003e;
        public static final int submittingHD=0x7f06003f;
        public static final int syncASError=0x7f06005a;
        public static final int syncBeenSync=0x7f06005b;
        public static final int syncChooseTopics=0x7f060060;
        public static final int syncDeleteLocalData=0x7f06005e;
        public static final int syncDownloadTopicList=0x7f06005f;
        public static final int syncDownloading=0x7f060061;
        public static final int syncEnd=0x7f060065;
        public static final int syncError=0x7f060066;
        public static final int syncFileError=0x7f060062;
        public static final int syncLbs=0x7f060057;
        public static final int syncLbsError=0x7f060059;
        public static final int syncLbsRcrsError=0x7f060058;
        public static final int syncMyPaperList=0x7f060021;
        public static final int syncPaperList=0x7f060020;
        public static final int syncSendResult=0x7f060063;
        public static final int syncSendResultError=0x7f060064;
        public static final int syncStart=0x7f060056;
        public static final int syncUploadReadRecord=0x7f06005c;
        public static final int syncUploadReadRecordError=0x7f06005d;
        public static final int syncWaiting=0x7f060067;
        public static final int synchronizeFailure=0x7f060031;
        public static final int synchronizeSuccess=0x7f060030;
        public static final int synchronizing=0x7f06002e;
        public static final int system=0x7f06001b;
        public static final int total=0x7f06002b;
        public static final int upToDate=0x7f06003d;
        public static final int user=0x7f060012;
        public static final int version=0x7f06001c;
        public static final int wapLBSStart=0x7f06000c;
        public static final int wapMode=0x7f060022;
        public static final int xsn=0x7f06000e;
        public static final int year=0x7f060027;
    }
    public static final class style {
        public static final int Widget=0x7f070000;
        public static final int Widget_HorizontalScrollView=0x7f070001;
    }
    public static final class styleable {
        public static final int[] Theme={0x7f010000};
        public static final int Theme_horizontalScrollViewStyle=0;
    }
    public static final class xml {
        public static final int preference=0x7f040000;
    }
}
