package app.solrilin.ir;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 0x7f05002f;
        public static int colorPrimary = 0x7f050030;
        public static int colorPrimaryDark = 0x7f050031;
        public static int ic_launcher_background = 0x7f050062;
        public static int radifGreen = 0x7f0503a6;
        public static int splashBackground = 0x7f0503ad;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_bg_gradient = 0x7f070094;
        public static int ic_stat_radif = 0x7f07009e;
        public static int loader_logo = 0x7f0700a0;
        public static int loader_retry_bg = 0x7f0700a1;
        public static int notif_icon_bg = 0x7f0700de;
        public static int splash = 0x7f0700ec;
        public static int splash_icon = 0x7f0700ed;

        private drawable() {}
    }

    public static final class id {
        public static int notif_body = 0x7f08014f;
        public static int notif_icon_bg = 0x7f080150;
        public static int notif_label = 0x7f080151;
        public static int notif_title = 0x7f080152;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001e;
        public static int notification_card = 0x7f0b006b;
        public static int notification_card_big = 0x7f0b006c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int camera_permission_rationale = 0x7f0f002a;
        public static int custom_url_scheme = 0x7f0f002f;
        public static int package_name = 0x7f0f00a4;
        public static int title_activity_main = 0x7f0f00b1;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f10000b;
        public static int AppTheme_NoActionBar = 0x7f10000c;
        public static int AppTheme_NoActionBarLaunch = 0x7f10000d;

        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int file_paths = 0x7f120002;
        public static int network_security_config = 0x7f120008;

        private xml() {}
    }
}
