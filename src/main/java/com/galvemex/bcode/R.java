package com.galvemex.bcode;

public final class R {

    public static final class anim {
        public static int slide_in_down = 2130772012;
        public static int slide_out_up = 2130772013;

        private anim() {
        }
    }

    public static final class color {
        public static int colorAccent = 2131034163;
        public static int colorPrimary = 2131034164;
        public static int colorPrimaryDark = 2131034165;
        public static int ic_launcher_background = 2131034225;
        public static int primary = 2131034879;
        public static int purple_500 = 2131034888;
        public static int purple_700 = 2131034889;
        public static int splashBackground = 2131034896;
        public static int splash_background = 2131034897;
        public static int splash_background_black = 2131034898;
        public static int transparent = 2131034907;
        public static int white = 2131034908;

        private color() {
        }
    }

    public static final class drawable {
        public static int auth_popup_background = 2131165303;
        public static int button_background_dark = 2131165314;
        public static int dialog_background_dark = 2131165341;
        public static int ic_launcher_background = 2131165354;
        public static int logo_splash = 2131165364;
        public static int progress_horizontal = 2131165437;
        public static int splash_background = 2131165438;
        public static int splash_screen = 2131165439;

        private drawable() {
        }
    }

    public static final class id {
        public static int authProgressBar = 2131230805;
        public static int authWebView = 2131230806;
        public static int auth_loading_spinner = 2131230807;
        public static int auth_webview_container = 2131230808;
        public static int btnClose = 2131230829;
        public static int btnCopy = 2131230830;
        public static int btn_upload_files = 2131230831;
        public static int btn_upload_folder = 2131230832;
        public static int downloadProgressBar = 2131230893;
        public static int progressBar = 2131231094;
        public static int scrim_view = 2131231113;
        public static int splashScreenImage = 2131231149;
        public static int tvDownloadProgress = 2131231218;
        public static int tvDownloadTitle = 2131231219;
        public static int tvErrors = 2131231220;
        public static int uploadProgressBar = 2131231225;
        public static int webView = 2131231236;
        public static int webViewPopupContainer = 2131231237;

        private id() {
        }
    }

    public static final class integer {
        public static int splash_duration = 2131296325;

        private integer() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_splash = 2131427357;
        public static int auth_popup_layout = 2131427358;
        public static int dialog_auth_webview = 2131427377;
        public static int dialog_download_progress = 2131427378;
        public static int dialog_errors = 2131427379;
        public static int dialog_upload_chooser = 2131427380;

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

    public static final class string {
        public static int app_name = 2131689500;
        public static int default_notification_channel_id = 2131689538;
        public static int notification_check_url = 2131689650;
        public static int splash_animation_type = 2131689662;
        public static int update_check_url = 2131689664;
        public static int webview_url = 2131689665;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755019;
        public static int SplashTheme = 2131755419;
        public static int Theme_Transparent = 2131755645;
        public static int Theme_WebViewApp = 2131755646;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_descriptor = 2131886080;
        public static int backup_rules = 2131886081;
        public static int data_extraction_rules = 2131886082;
        public static int file_paths = 2131886083;

        private xml() {
        }
    }

    private R() {
    }
}
