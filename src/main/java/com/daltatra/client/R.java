package com.daltatra.client;

/**
 * Android 资源引用（aapt 生成）。
 */
public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 2_130_968_582;

        private drawable() {
        }
    }

    /** {@code res/xml/} */
    public static final class xml {
        public static int data_extraction_rules = 2_131_427_328;
        public static int network_security_config = 2_131_427_329;

        private xml() {
        }
    }

}
