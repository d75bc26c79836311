/*
 * Checks that subst sorts the properties by key, escapes commas and equals signs inside keys and
 * values, and joins the pairs with commas; null input gives null and an empty set gives an empty
 * string.
 */
package com.aliyun.odps.studio.job.submit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.junit.Test;

public class VariableSubstitutionTest {

    @Test
    public void pairsAreEscapedSortedAndJoined() {
        Properties p = new Properties();
        p.setProperty("var1", "12345");
        p.setProperty("abc", "x=1,y=2");
        p.setProperty("a,b", "c");
        assertEquals("a\\054b=c,abc=x\\0751\\054y\\0752,var1=12345", VariableSubstitution.subst(p));
    }

    @Test
    public void noPropertiesGiveNoSubstitution() {
        assertNull(VariableSubstitution.subst(null));
        assertEquals("", VariableSubstitution.subst(new Properties()));
    }
}
