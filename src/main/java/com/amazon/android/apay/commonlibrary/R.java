package com.amazon.android.apay.commonlibrary;

public final class R {

    public static final class color {
        public static int user_context_msg_color = 2131034926;

        private color() {
        }
    }

    public static final class dimen {
        public static int loading_text_size = 2131099837;
        public static int texts_padding = 2131100489;

        private dimen() {
        }
    }

    public static final class id {
        public static int loading_spinner = 2131231004;
        public static int loading_text = 2131231005;

        private id() {
        }
    }

    public static final class layout {
        public static int browsing_activity = 2131427366;

        private layout() {
        }
    }

    public static final class string {
        public static int ApaySDKBrowsingRole = 2131755009;
        public static int ApaySDKPaymentMetadataRole = 2131755010;
        public static int canceling_your_amazon_pay_transaction = 2131755072;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme_Opaque = 2131820559;
        public static int AppTheme_Translucent = 2131820558;

        private style() {
        }
    }

    private R() {
    }
}
