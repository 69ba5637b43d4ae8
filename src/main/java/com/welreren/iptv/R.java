package com.welreren.iptv;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_stat_welreren = 2130968597;
        public static int icon = 2130968598;
        public static int splash = 2130968611;
        public static int tv_banner = 2130968612;

        private drawable() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131296277;
        public static int google_api_key = 2131296278;
        public static int google_app_id = 2131296279;
        public static int google_crash_reporting_api_key = 2131296280;
        public static int google_storage_bucket = 2131296281;
        public static int project_id = 2131296282;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {
        }
    }
}
