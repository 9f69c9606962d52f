package com.il.mcdelivery;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034244;

        private color() {
        }
    }

    public static final class drawable {
        public static int accepted = 2131165304;
        public static int appicon = 2131165311;
        public static int arrived = 2131165313;
        public static int cancel = 2131165337;
        public static int completed = 2131165407;
        public static int etarider = 2131165418;
        public static int ic_launcher_background = 2131165648;
        public static int ic_launcher_foreground = 2131165649;
        public static int inkitchen = 2131165726;
        public static int mcdelivery = 2131166007;
        public static int ontheway = 2131166078;
        public static int splash = 2131166093;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427358;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int notification_sound = 2131689477;
        public static int silent = 2131689478;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131755049;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131755080;
        public static int custom_url_scheme = 2131755125;
        public static int default_web_client_id = 2131755126;
        public static int facebook_app_id = 2131755142;
        public static int facebook_client_token = 2131755143;
        public static int firebase_database_url = 2131755148;
        public static int gcm_defaultSenderId = 2131755149;
        public static int google_api_key = 2131755154;
        public static int google_app_id = 2131755155;
        public static int google_crash_reporting_api_key = 2131755156;
        public static int google_storage_bucket = 2131755157;
        public static int package_name = 2131755298;
        public static int project_id = 2131755307;
        public static int title_activity_main = 2131755322;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820556;
        public static int AppTheme_NoActionBarLaunch = 2131820557;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131951619;
        public static int file_paths = 2131951621;

        private xml() {
        }
    }
}
