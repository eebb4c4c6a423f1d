package com.welbelia.geo2timezone;

public final class R {

    private R() {
    }

    public static final class string {
        public static final int app_name = 2131755149;

        private string() {
        }
    }
}
