package androidx.browser;

public final class R {

    public static final class color {
        public static int browser_actions_bg_grey = 2131034151;
        public static int browser_actions_divider_color = 2131034152;
        public static int browser_actions_text_color = 2131034153;
        public static int browser_actions_title_color = 2131034154;

        private color() {
        }
    }

    public static final class dimen {
        public static int browser_actions_context_menu_max_width = 2131099730;
        public static int browser_actions_context_menu_min_padding = 2131099731;

        private dimen() {
        }
    }

    public static final class id {
        public static int browser_actions_header_text = 2131230824;
        public static int browser_actions_menu_item_icon = 2131230825;
        public static int browser_actions_menu_item_text = 2131230826;
        public static int browser_actions_menu_items = 2131230827;
        public static int browser_actions_menu_view = 2131230828;

        private id() {
        }
    }

    public static final class layout {
        public static int browser_actions_context_menu_page = 2131427359;
        public static int browser_actions_context_menu_row = 2131427360;

        private layout() {
        }
    }

    public static final class string {
        public static int copy_toast_msg = 2131689537;
        public static int fallback_menu_item_copy_link = 2131689544;
        public static int fallback_menu_item_open_in_browser = 2131689545;
        public static int fallback_menu_item_share_link = 2131689546;

        private string() {
        }
    }

    public static final class xml {
        public static int image_share_filepaths = 2131886084;

        private xml() {
        }
    }

    private R() {
    }
}
