package kr.cynetia.pet.dev;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_jay = 2131034118;
        public static int ic_jay_notification = 2131034119;

        private drawable() {
        }
    }

    public static final class raw {
        public static int jay_ca = 2131296256;

        private raw() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131558400;
        public static int jay_network_security = 2131558401;

        private xml() {
        }
    }
}
