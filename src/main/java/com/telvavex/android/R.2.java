package com.telvavex.android;

/** Resource identifiers. */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2130968577;
        private string() {}
    }

    public static final class color {
        public static int launcher_background = 2130771968;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 2130837504;
        public static int ic_launcher_foreground = 2130837505;
        public static int ic_launcher_monochrome = 2130837506;
        public static int ic_vpn_notification = 2130837507;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130903040;
        private mipmap() {}
    }

    public static final class xml {
        public static int backup_rules = 2131099648;
        public static int data_extraction_rules = 2131099649;
        private xml() {}
    }

    public static final class style {
        public static int TelvavexAppDark = 2131034112;
        public static int TelvavexAppLight = 2131034113;
        public static int TelvavexDialog = 2131034114;
        public static int TelvavexDialogLight = 2131034115;
        private style() {}
    }
}
