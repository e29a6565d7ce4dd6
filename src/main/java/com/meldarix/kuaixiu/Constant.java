/*
 * Holds shared date formats for the screens' time texts and the banner URLs for test mode. The
 * formats are shared static SimpleDateFormat objects, and SimpleDateFormat is not thread-safe, so
 * use them from one thread only.
 */
package com.meldarix.kuaixiu;

import cn.galletor.kuaixiu.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Constants shared by the screens: date formats and test-mode data.
 */
public final class Constant {

    private Constant() {
    }

    /**
     * Date formats; each formats a Date or epoch milliseconds.
     */
    public static final class Time {
        /** Order time: 2016-03-01 14:05 */
        public static final SimpleDateFormat SDF_A = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        /** Appointment time in words: 2016年03月01日 14:05 */
        public static final SimpleDateFormat SDF_AA = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA);
        /** Chosen visit time: 03月01日 14:00 */
        public static final SimpleDateFormat SDF_AB = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
        /** List and detail time: 2016.03.01 14:05 */
        public static final SimpleDateFormat SDF_B = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA);
        /** Day: 2016-03-01 */
        public static final SimpleDateFormat SDF_C = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

        private Time() {
        }
    }

    /**
     * Data shown only in test mode.
     */
    public static final class TestData {
        /** Three banner pictures served by the backend under static/. */
        public static final String[] fruit_pictures = {
                url("static/fruit_1.png"),
                url("static/fruit_2.png"),
                url("static/fruit_3.png")
        };

        private TestData() {
        }

        /**
         * Plain concatenation: static/fruit_1.png is appended directly to the config_url_base
         * resource, so that base needs its own trailing slash.
         */
        private static String url(String path) {
            // fruit_pictures is built when TestData first loads, so KuaixiuApplication.instance
            // must already be set by Application.onCreate, or this throws NullPointerException.
            return KuaixiuApplication.instance.getString(R.string.config_url_base) + path;
        }
    }
}
