package com.aliyun.odps.xlib.dataproc;

/**
 * What an abnormal value is replaced with: a statistic of its column (minimum, maximum, mean,
 * median or mode), filled in as valUserDefine when the statistics are known, or a value the
 * caller gives.
 */
public class AbnormalReplaceValue {

    public enum ReplaceType {
        MIN, MAX, MEAN, MEDIAN, MODE, USER_DEFINE
    }

    public ReplaceType type;
    /**
     * Stays null for the statistic types until the statistic is filled in.
     */
    public Object valUserDefine;

    public AbnormalReplaceValue(ReplaceType type) {
        this.type = type;
    }

    /**
     * An argument statically typed ReplaceType selects the constructor above, not this one.
     */
    public AbnormalReplaceValue(Object valUserDefine) {
        this.type = ReplaceType.USER_DEFINE;
        this.valUserDefine = valUserDefine;
    }
}
