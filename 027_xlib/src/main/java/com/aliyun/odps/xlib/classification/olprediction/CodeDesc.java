/*
 * Holds parallel arrays of class names and their source texts, and joins two such holders.
 */
package com.aliyun.odps.xlib.classification.olprediction;

public class CodeDesc {

    public String[] names;
    public String[] codes;

    /**
     * A null argument returns the other holder itself. Otherwise a new holder lists a's entries
     * before b's.
     */
    public static CodeDesc Merge(CodeDesc a, CodeDesc b) {
        if (a == null) {
            return b;
        }

        if (b == null) {
            return a;
        }

        CodeDesc ret = new CodeDesc();
        ret.names = new String[a.names.length + b.names.length];
        ret.codes = new String[a.codes.length + b.codes.length];

        System.arraycopy(a.names, 0, ret.names, 0, a.names.length);
        System.arraycopy(b.names, 0, ret.names, a.names.length, b.names.length);

        System.arraycopy(a.codes, 0, ret.codes, 0, a.codes.length);
        System.arraycopy(b.codes, 0, ret.codes, a.codes.length, b.codes.length);
        return ret;
    }
}
