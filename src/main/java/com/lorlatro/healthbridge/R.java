package com.lorlatro.healthbridge;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int home_night = 2131034165;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int home_emblem = 2131165271;
        public static int ic_medication_notification = 2131165278;
        public static int tarot_moon_back = 2131165292;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_home = 2131492864;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131558428;
    }

    public static final class xml {

        private xml() {
        }

        public static int data_extraction_rules = 2131755008;
    }
}
