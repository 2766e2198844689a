package dev.bellefen.palmtop;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131492893;
        private layout() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230892;
        public static int ic_launcher_foreground = 2131230893;
        /** The monochrome status-bar icon. */
        public static int ic_stat_palmtop = 2131230903;
        public static int splash = 2131230979;
        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131099762;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int custom_url_scheme = 2131820610;
        public static int package_name = 2131820743;
        public static int title_activity_main = 2131820757;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131886091;
        public static int AppTheme_NoActionBar = 2131886093;
        public static int AppTheme_NoActionBarLaunch = 2131886094;
        private style() {}
    }

    public static final class xml {
        public static int config = 2132017152;
        public static int file_paths = 2132017153;
        private xml() {}
    }
}
