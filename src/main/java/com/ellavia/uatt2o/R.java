package com.ellavia.uatt2o;

public final class R {

    private R() {
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int security_warning_dialog = 0x7f0b006a;

        private layout() {
        }
    }

    public static final class id {
        public static int securityDialogRoot = 0x7f080168;
        public static int securityDialogCard = 0x7f080165;
        public static int securityDialogTitle = 0x7f080169;
        public static int securityDialogMessage = 0x7f080167;
        public static int securityDialogExitButton = 0x7f080166;

        private id() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0700a8;
        public static int ic_launcher_foreground = 0x7f0700a9;
        public static int security_dialog_card_bg = 0x7f0700fc;
        public static int splash = 0x7f0700fd;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f05006d;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int custom_url_scheme = 0x7f0f0041;
        public static int package_name = 0x7f0f00af;
        public static int title_activity_main = 0x7f0f00bc;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f10000b;
        public static int AppTheme_NoActionBar = 0x7f10000c;
        public static int AppTheme_NoActionBarLaunch = 0x7f10000d;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 0x7f120000;
        public static int file_paths = 0x7f120001;

        private xml() {
        }
    }
}
