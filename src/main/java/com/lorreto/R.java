package com.lorreto;

public final class R {
    public static final class drawable {
        public static final int ob=0x7f020099;
    }
    public static final class string {
        public static final int app_name=0x7f080034;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060008;

        /** Application theme. */
        public static final int AppTheme=0x7f060009;
    }
}
