package io.github.solberel.twa;

public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_onesignal_large_icon = 2131165295;
        public static int ic_stat = 2131165297;
        public static int ic_stat_onesignal_default = 2131165298;
        public static int notif_large = 2131165299;
        public static int widget_bg = 2131165316;
    }

    public static final class id {
        private id() {
        }

        public static int w_bar = 2131230915;
        public static int w_count = 2131230916;
        public static int w_label = 2131230917;
        public static int w_name = 2131230918;
        public static int w_root = 2131230919;
        public static int w_time = 2131230920;
    }

    public static final class layout {
        private layout() {
        }

        public static int widget_prayer = 2131427372;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_maskable = 2131492865;
    }

    public static final class raw {
        private raw() {
        }

        public static int adhan1 = 2131558400;
        public static int adhan2 = 2131558401;
        public static int adhan3 = 2131558402;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131623964;
        public static int gcm_defaultSenderId = 2131623988;
        public static int google_api_key = 2131623989;
        public static int google_app_id = 2131623990;
        public static int google_crash_reporting_api_key = 2131623991;
        public static int google_storage_bucket = 2131623992;
        public static int project_id = 2131624016;
        public static int widget_desc = 2131624027;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131689477;
    }

    public static final class xml {
        private xml() {
        }

        public static int prayer_widget_info = 2131820546;
    }
}
