package com.telvavex.android;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int launcher_background = 0x7f010000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f020004;
        public static int ic_launcher_foreground = 0x7f020005;
        public static int ic_launcher_monochrome = 0x7f020006;
        public static int ic_vpn_notification = 0x7f020007;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f040001;
    }

    public static final class style {
        private style() {}
        public static int TelvavexAppDark = 0x7f050000;
        public static int TelvavexAppLight = 0x7f050001;
        public static int TelvavexDialog = 0x7f050002;
        public static int TelvavexDialogLight = 0x7f050003;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f060001;
        public static int backup_rules = 0x7f060000;
    }
}
