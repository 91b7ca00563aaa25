package com.zenrero.travel;

public final class R {
    private R() {
    }

    public static final class color {
        public static int launch_background = 0x7f030004;

        private color() {
        }
    }

    public static final class drawable {
        public static int launch_window = 0x7f050007;

        public static int ic_launcher = 0x7f050006;

        private drawable() {
        }
    }

    public static final class bool {
        public static int launch_light_bars = 0x7f020000;

        private bool() {
        }
    }

    public static final class style {
        public static int AppThemeBase = 0x7f0a0001;
        public static int AppTheme = 0x7f0a0000;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;

        private xml() {
        }
    }
}
