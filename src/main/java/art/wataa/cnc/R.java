package art.wataa.cnc;

public final class R {
    private R() {
    }

    public static final class color {
        public static int carbon14_launcher_background = 0x7f020004;

        private color() {
        }
    }

    public static final class drawable {
        public static int carbon14_launcher_art = 0x7f040000;
        public static int carbon14_logo = 0x7f040001;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }
}
