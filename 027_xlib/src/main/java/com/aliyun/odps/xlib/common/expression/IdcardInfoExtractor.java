package com.aliyun.odps.xlib.common.expression;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Birthday, age (full years as of today) and sex ("M" or "F", from the parity of the sequence
 * digit) of an identity card number that IdcardValidator accepted.
 */
public class IdcardInfoExtractor {

    private Date birthday;
    private int age;
    private String gender;

    public IdcardInfoExtractor(String idcard) {
        // A null number throws. Any length other than 15 is read with the 18-digit layout.
        idcard = idcard.trim();
        // A 15-digit number holds yyMMdd from position 6, taken as 19xx. An 18-digit one holds
        // yyyyMMdd. For example, "800101" gives 19800101.
        String date = idcard.length() == 15 ? "19" + idcard.substring(6, 12) : idcard.substring(6, 14);
        char sexDigit = idcard.length() == 15 ? idcard.charAt(14) : idcard.charAt(16);
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over
            // instead of throwing.
            birthday = new SimpleDateFormat("yyyyMMdd").parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad idcard: " + idcard, e);
        }
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // The birthday has not come yet this year, so a year is taken off.
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        // An odd sequence digit gives "M", an even one "F".
        gender = (sexDigit - '0') % 2 == 1 ? "M" : "F";
    }

    public Date getBirthday() {
        return birthday;
    }

    public int getAge() {
        return age;
    }

    public String getGender() {
        return gender;
    }
}
