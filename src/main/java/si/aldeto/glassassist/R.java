package si.aldeto.glassassist;

public final class R {

    public static final class color {
        public static int aldeto_dark_launcher_background = 2130968608;
        public static int aldeto_launcher_background = 2130968609;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_aldeto_adaptive_foreground = 2131099742;
        public static int ic_aldeto_dark_adaptive_foreground = 2131099743;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131558405;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131689472;

        private xml() {
        }
    }

    private R() {
    }
}
