package com.pritanor.client;

/**
 * Wrapper class for accessing Android resources.
 */
public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static final int black = 0x7f050021;
        public static final int ic_launcher_background = 0x7f05005f;
        public static final int purple_200 = 0x7f05023c;
        public static final int purple_500 = 0x7f05023d;
        public static final int purple_700 = 0x7f05023e;
        public static final int teal_200 = 0x7f05024c;
        public static final int teal_700 = 0x7f05024d;
        public static final int white = 0x7f050253;
    }
    public static final class dimen {
        private dimen() {}
        public static final int activity_horizontal_margin = 0x7f060052;
        public static final int activity_vertical_margin = 0x7f060053;
    }
    public static final class drawable {
        private drawable() {}
        public static final int ic_dashboard_black_24dp = 0x7f070066;
        public static final int ic_home_black_24dp = 0x7f070067;
        public static final int ic_launcher_background = 0x7f070069;
        public static final int ic_launcher_foreground = 0x7f07006a;
        public static final int ic_notifications_black_24dp = 0x7f070072;
    }
    public static final class id {
        private id() {}
        public static final int container = 0x7f08006f;
        public static final int navigation_dashboard = 0x7f08010c;
        public static final int navigation_home = 0x7f08010e;
        public static final int navigation_notifications = 0x7f08010f;
    }
    public static final class layout {
        private layout() {}
        public static final int activity_main = 0x7f0b001c;
    }
    public static final class menu {
        private menu() {}
        public static final int bottom_nav_menu = 0x7f0c0000;
    }
    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 0x7f0d0000;
        public static final int ic_launcher_foreground = 0x7f0d0001;
        public static final int ic_launcher_round = 0x7f0d0002;
    }
    public static final class string {
        private string() {}
        public static final int app_name = 0x7f0f001c;
        public static final int auth_failed = 0x7f0f001e;
        public static final int auth_success = 0x7f0f001f;
        public static final int confirm = 0x7f0f0027;
        public static final int pay_failed = 0x7f0f0088;
        public static final int pay_success = 0x7f0f0089;
        public static final int title_dashboard = 0x7f0f008c;
        public static final int title_home = 0x7f0f008d;
        public static final int title_notifications = 0x7f0f008e;
    }
    public static final class style {
        private style() {}
        public static final int Theme_IDCardReader = 0x7f1001f4;
    }
    public static final class xml {
        private xml() {}
        public static final int backup_rules = 0x7f120000;
        public static final int data_extraction_rules = 0x7f120001;
        public static final int device_filter = 0x7f120002;
        public static final int nfc_tech = 0x7f120003;
    }
}
