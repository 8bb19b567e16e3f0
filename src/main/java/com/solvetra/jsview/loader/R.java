package com.solvetra.jsview.loader;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int logo_notify_large = 2131034137;
        public static final int logo_notify_min = 2131034138;

        private drawable() {
        }
    }
}
