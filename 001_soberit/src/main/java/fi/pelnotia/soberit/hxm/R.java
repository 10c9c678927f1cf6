package fi.pelnotia.soberit.hxm;

public final class R {
    public static final class attr {
    }
    public static final class string {
        public static final int provide_bluetooth_address=0x7f020000;
    }
}
