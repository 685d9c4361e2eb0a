package welsanix.monog.nhnpa.com;

/**
 * 리소스 ID 상수 클래스
 */
public final class R {
    public static final class string {
        public static final int app_name = 0x7f040000;
    }
}
