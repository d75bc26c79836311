/*
 * Parses a job comment string into a name, GUID, total count and sequence number. Each value comes
 * from the first regex match anywhere in the text, except the sequence, which must be leading
 * digits. For example, "3 name foo; guid ab1; total 5" gives name foo, GUID ab1, total 5 and
 * sequence 3. isValid is true only when all four parse.
 */
package com.aliyun.odps.studio.job.submit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ManagedJobComments {

    /**
     * This can match zero characters at the start, so find always succeeds. A comment that begins
     * with a non-digit yields an empty string, which parseInt rejects, making the result invalid.
     */
    private final static Pattern sequencePattern = Pattern.compile("^[0-9]*");
    private final static Pattern namePattern = Pattern.compile("name [^; ]*");
    private final static Pattern totalPattern = Pattern.compile("total [0-9]*");
    private final static Pattern guidPattern = Pattern.compile("guid [^; ]*");
    private boolean valid = false;
    private String id;
    private String name;
    private int seqence;
    private int total;

    public ManagedJobComments(String comments) {
        if (comments == null) {
            return;
        }
        try {
            Matcher mt = namePattern.matcher(comments);
            if (mt.find()) {
                // Drops the five-character "name " prefix; the value stops at the first semicolon
                // or space.
                this.name = mt.group().substring(5);
            } else {
                // An early return leaves valid false, but fields parsed before it stay set and are
                // still returned by the getters.
                return;
            }

            mt = guidPattern.matcher(comments);
            if (mt.find()) {
                this.id = mt.group().substring(5);
            } else {
                return;
            }

            mt = totalPattern.matcher(comments);
            if (mt.find()) {
                // Drops "total "; "total " with no digits, or a number beyond int range, makes
                // parseInt throw, and the catch marks the result invalid.
                this.total = Integer.parseInt(mt.group().substring(6));
            } else {
                return;
            }

            mt = sequencePattern.matcher(comments);
            if (mt.find()) {
                this.seqence = Integer.parseInt(mt.group());
            } else {
                return;
            }
            valid = true;
        } catch (Exception ex) {
            valid = false;
        }
    }


    public String getInstanceName() {
        return name;
    }

    public String getInstanceGuid() {
        return id;
    }

    public int getTaskSequence() {
        return seqence;
    }

    public int getTotalCnt() {
        return total;
    }

    public boolean isValid() {
        return valid;
    }
}
