package com.aliyun.odps.xlib.classification.olprediction;

import org.apache.commons.lang.StringEscapeUtils;

/** Escapes text for a Java string literal (quotes, backslashes, control and non-ASCII characters). */
class Escape4Java {

    /**
     * A null string gives null.
     */
    static String escapeJava(String s) {
        return StringEscapeUtils.escapeJava(s);
    }
}
