/*
 * Checks a date-part argument: the argument is accepted only when it is a String equal, ignoring
 * case, to one of the listed names, so "YYYY" or "Hour" pass. Non-strings and unlisted names give
 * false.
 */
package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.function.ArgumentValidator;

public class OdpsDatePartPatternValidator implements ArgumentValidator {
    static final String[] LEGAL_DATE_FORMATS = new String[]{
            "dd",
            "mm",
            "yyyy",
            "mi",
            "ss",
            "year",
            "month",
            "mon",
            "day",
            "hour",
            "hh"
    };

    @Override
    public boolean test(Object argValue) {
        // The assert runs only with assertions enabled. Without them, a null fails the instanceof
        // test below and gives false.
        assert argValue != null;
        if (!(argValue instanceof String)) {
            return false;
        }
        String argStr = (String) argValue;
        // A linear scan over the eleven names; the first case-insensitive match returns true.
        for (int i = 0; i < OdpsDatePartPatternValidator.LEGAL_DATE_FORMATS.length; i++) {
            if (argStr.equalsIgnoreCase(OdpsDatePartPatternValidator.LEGAL_DATE_FORMATS[i])) {
                return true;
            }
        }
        return false;
    }
}
