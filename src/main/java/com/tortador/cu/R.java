package com.tortador.cu;

public final class R {
    public static final class array {
        public static final int autoType_list_preference = 2131034116;
        public static final int autoType_values_list_preference = 2131034117;
        public static final int contentUpdate_list_preference = 2131034114;
        public static final int contentUpdate_values_list_preference = 2131034115;
        public static final int fontsize_list_preference = 2131034112;
        public static final int fontsize_values_list_preference = 2131034113;
    }
    public static final class attr {
        public static final int horizontalScrollViewStyle = 2130771968;
    }
    public static final class drawable {
        public static final int arrow_left = 2130837504;
        public static final int arrow_left_default = 2130837505;
        public static final int arrow_left_press = 2130837506;
        public static final int arrow_right = 2130837507;
        public static final int arrow_right_default = 2130837508;
        public static final int arrow_right_press = 2130837509;
        public static final int btn_check_off = 2130837510;
        public static final int btn_check_on = 2130837511;
        public static final int checkbox_off_background = 2130837512;
        public static final int checkbox_on_background = 2130837513;
        public static final int cover = 2130837514;
        public static final int ic_dialog_alert = 2130837515;
        public static final int ic_menu_agenda = 2130837516;
        public static final int ic_menu_preferences = 2130837517;
        public static final int ic_menu_refresh = 2130837518;
        public static final int ic_menu_search = 2130837519;
        public static final int ic_menu_stop = 2130837520;
        public static final int ico = 2130837521;
        public static final int icon = 2130837522;
        public static final int photo_inco = 2130837523;
        public static final int picerror = 2130837524;
        public static final int picpreview = 2130837525;
        public static final int pnp_logo = 2130837526;
        public static final int tv_icon1 = 2130837527;
        public static final int tv_icon2 = 2130837528;
        public static final int tv_icon3 = 2130837529;
    }
    public static final class id {
        public static final int ArticleContentViewsHorizontalScroller = 2131230735;
        public static final int ArticleCount = 2131230743;
        public static final int ArticleImage = 2131230732;
        public static final int ArticleListViewsHorizontalScroller = 2131230725;
        public static final int ArticleName = 2131230734;
        public static final int ArticleReadImage = 2131230733;
        public static final int CoverMain = 2131230736;
        public static final int CurrentPageView = 2131230728;
        public static final int ImageViewCover = 2131230737;
        public static final int ImageViewLogo = 2131230720;
        public static final int NextImage = 2131230731;
        public static final int NextPageView = 2131230729;
        public static final int PageViewsContainer = 2131230726;
        public static final int PaperGrid = 2131230739;
        public static final int PreviousImage = 2131230730;
        public static final int PreviousPageView = 2131230727;
        public static final int SyncProgressBar = 2131230723;
        public static final int SyncProgressIcon = 2131230722;
        public static final int SyncStatus = 2131230721;
        public static final int TextViewDateInfo = 2131230738;
        public static final int TopicImage = 2131230741;
        public static final int TopicName = 2131230742;
        public static final int errorText = 2131230740;
        public static final int rootLayout = 2131230724;
    }
    public static final class layout {
        public static final int article_list = 2130903040;
        public static final int article_list_item = 2130903041;
        public static final int article_view = 2130903042;
        public static final int cover = 2130903043;
        public static final int group = 2130903044;
        public static final int sync_error_box = 2130903045;
        public static final int topic_list = 2130903046;
        public static final int topic_list_item = 2130903047;
    }
    public static final class string {
        public static final int LBSStart = 2131099659;
        public static final int app_name = 2131099648;
        public static final int autoDownload = 2131099671;
        public static final int autoSyncStarted = 2131099704;
        public static final int autoSyncStopped = 2131099705;
        public static final int autoTime = 2131099673;
        public static final int autoType = 2131099672;
        public static final int burnedTitle = 2131099693;
        public static final int cancel = 2131099699;
        public static final int catalog = 2131099690;
        public static final int checkingVer = 2131099706;
        public static final int config = 2131099685;
        public static final int configAuth = 2131099713;
        public static final int configAutoDownload = 2131099725;
        public static final int configAutoTime = 2131099727;
        public static final int configAutoType = 2131099726;
        public static final int configCheckVer = 2131099729;
        public static final int configContentUpdate = 2131099728;
        public static final int configCurrentDown = 2131099731;
        public static final int configFontsize = 2131099721;
        public static final int configPassword = 2131099718;
        public static final int configPicLoad = 2131099722;
        public static final int configPicShow = 2131099723;
        public static final int configPreuser = 2131099716;
        public static final int configReset = 2131099730;
        public static final int configResetDown = 2131099733;
        public static final int configSN = 2131099719;
        public static final int configSync = 2131099724;
        public static final int configTotalDown = 2131099732;
        public static final int configUseSN = 2131099714;
        public static final int configUseUserPassword = 2131099715;
        public static final int configUser = 2131099717;
        public static final int configView = 2131099720;
        public static final int confirmReset = 2131099708;
        public static final int connectErrors = 2131099661;
        public static final int contentUpdate = 2131099674;
        public static final int contentUpdated = 2131099686;
        public static final int day = 2131099689;
        public static final int defaultLBS = 2131099658;
        public static final int downJPG = 2131099677;
        public static final int enterMode = 2131099651;
        public static final int enterType = 2131099650;
        public static final int errorCheckingVer = 2131099707;
        public static final int errorGettingAutoTime = 2131099703;
        public static final int errorGettingPaperList = 2131099701;
        public static final int errorSubmittingHD = 2131099712;
        public static final int fontsize = 2131099668;
        public static final int gettingAutoTime = 2131099702;
        public static final int gettingPaperList = 2131099700;
        public static final int groupname = 2131099652;
        public static final int gsn = 2131099663;
        public static final int month = 2131099688;
        public static final int networkRetry = 2131099679;
        public static final int networkTimeout = 2131099678;
        public static final int ok = 2131099698;
        public static final int pages = 2131099692;
        public static final int papername = 2131099653;
        public static final int papertitle = 2131099654;
        public static final int password = 2131099667;
        public static final int picLoad = 2131099669;
        public static final int picShow = 2131099670;
        public static final int preuser = 2131099665;
        public static final int productType = 2131099649;
        public static final int psn = 2131099664;
        public static final int remAS = 2131099656;
        public static final int remCS = 2131099655;
        public static final int remLBS = 2131099657;
        public static final int startSync = 2131099683;
        public static final int stopSync = 2131099684;
        public static final int stopSynchronizing = 2131099695;
        public static final int submit = 2131099710;
        public static final int submittingHD = 2131099711;
        public static final int syncASError = 2131099738;
        public static final int syncBeenSync = 2131099739;
        public static final int syncChooseTopics = 2131099744;
        public static final int syncDeleteLocalData = 2131099742;
        public static final int syncDownloadTopicList = 2131099743;
        public static final int syncDownloading = 2131099745;
        public static final int syncEnd = 2131099749;
        public static final int syncError = 2131099750;
        public static final int syncFileError = 2131099746;
        public static final int syncLbs = 2131099735;
        public static final int syncLbsError = 2131099737;
        public static final int syncLbsRcrsError = 2131099736;
        public static final int syncMyPaperList = 2131099681;
        public static final int syncPaperList = 2131099680;
        public static final int syncSendResult = 2131099747;
        public static final int syncSendResultError = 2131099748;
        public static final int syncStart = 2131099734;
        public static final int syncUploadReadRecord = 2131099740;
        public static final int syncUploadReadRecordError = 2131099741;
        public static final int syncWaiting = 2131099751;
        public static final int synchronizeFailure = 2131099697;
        public static final int synchronizeSuccess = 2131099696;
        public static final int synchronizing = 2131099694;
        public static final int system = 2131099675;
        public static final int total = 2131099691;
        public static final int upToDate = 2131099709;
        public static final int user = 2131099666;
        public static final int version = 2131099676;
        public static final int wapLBSStart = 2131099660;
        public static final int wapMode = 2131099682;
        public static final int xsn = 2131099662;
        public static final int year = 2131099687;
    }
    public static final class style {
        public static final int Widget = 2131165184;
        public static final int Widget_HorizontalScrollView = 2131165185;
    }
    public static final class styleable {
        public static final int Theme_horizontalScrollViewStyle = 0;
        public static final int[] Theme = {
                R.attr.horizontalScrollViewStyle
        };
    }
    public static final class xml {
        public static final int preference = 2130968576;
    }
}
