package net.calnenia.app;

public final class R {
    private R() { }

    public static final class color {
        private color() { }

        public static int kt_bg = 2131099755;
        public static int kt_purple = 2131099756;
        public static int kt_purple_dark = 2131099757;
    }

    public static final class drawable {
        private drawable() { }

        public static int ic_calnenia_large = 2131230888;
        public static int ic_launcher_fg_inset = 2131230890;
        public static int ic_stat_calnenia = 2131230899;
        public static int splash_gradient_bg = 2131230974;
        public static int splash_logo_card = 2131230975;
    }

    public static final class id {
        private id() { }

        public static int btnRetry = 2131296346;
        public static int offlineLayout = 2131296553;
        public static int splashCenterBox = 2131296635;
        public static int splashOverlay = 2131296636;
        public static int splashStatusText = 2131296637;
        public static int splashVersionText = 2131296638;
        public static int swipeRefresh = 2131296659;
        public static int webView = 2131296721;
    }

    public static final class layout {
        private layout() { }

        public static int activity_main = 2131492892;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    public static final class string {
        private string() { }

        public static int app_name = 2131820572;
        public static int gcm_defaultSenderId = 2131820624;
        public static int google_api_key = 2131820628;
        public static int google_app_id = 2131820629;
        public static int google_crash_reporting_api_key = 2131820630;
        public static int google_storage_bucket = 2131820631;
        public static int project_id = 2131820740;
    }

    public static final class style {
        private style() { }

        public static int Theme_CalneNia = 2131886638;
        public static int Theme_CalneNia_Splash = 2131886639;
    }

    public static final class xml {
        private xml() { }

        public static int network_security_config = 2132017152;
    }
}
