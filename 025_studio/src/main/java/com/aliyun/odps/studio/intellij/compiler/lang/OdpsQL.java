/*
 * Holds the single OdpsQL language object; the private constructor makes LANGUAGE its only
 * instance.
 */
package com.aliyun.odps.studio.intellij.compiler.lang;

import com.intellij.lang.Language;

public class OdpsQL extends Language {
    private static final String LANGUAGE_NAME = "OdpsQL";

    public static final OdpsQL LANGUAGE = new OdpsQL();

    private OdpsQL() {
        super(LANGUAGE_NAME);
    }
}
