package com.renteria.app;

public final class R {

    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class style {
        public static int Tema = 0x7f0f00bc;
        private style() {}
    }

    public static final class xml {
        public static int ag = 0x7f110000;
        private xml() {}
    }
}
