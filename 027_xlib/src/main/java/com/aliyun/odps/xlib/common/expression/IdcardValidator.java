/*
 * Validates identity numbers: isValidatedAllIdcard trims the input, sends 15 characters to a
 * digits-and-date check and everything else to isValidate18Idcard, and both paths rely on isDate.
 */
package com.aliyun.odps.xlib.common.expression;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Checks a national identity card number: 18 characters (17 digits and a check character, ISO
 * 7064 MOD 11-2) or the older 15 digits, both holding a real birth date no later than today.
 */
public class IdcardValidator {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] CHECK = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    public boolean isValidatedAllIdcard(String idcard) {
        if (idcard == null) {
            return false;
        }
        idcard = idcard.trim();
        // The old form stores the year as two digits, so 19 is prefixed.
        if (idcard.length() == 15) {
            return idcard.matches("\\d{15}") && isDate("19" + idcard.substring(6, 12));
        }
        return isValidate18Idcard(idcard);
    }

    public boolean isValidate18Idcard(String idcard) {
        if (idcard == null || !idcard.matches("\\d{17}[0-9Xx]") || !isDate(idcard.substring(6, 14))) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idcard.charAt(i) - '0') * WEIGHTS[i];
        }
        // The weighted sum mod 11 indexes CHECK; a remainder of 2 requires X, accepted in either
        // case.
        return Character.toUpperCase(idcard.charAt(17)) == CHECK[sum % 11];
    }

    static boolean isDate(String yyyyMMdd) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        // Strict parsing rejects a month 13 or a day 32 instead of rolling it into the next
        // period.
        f.setLenient(false);
        try {
            return !f.parse(yyyyMMdd).after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }
}
