package com.aliyun.odps.xlib.classification.randomforest;

import java.util.List;

/**
 * The type Info.
 */
public class Info {
    /**
     * The Distribution.
     */
    public List<Double> distribution = null;

    /**
     * The Class group names.
     */
    public List<String> classGroupNames = null;

    /**
     * The Attribute group names.
     */
    public List<String> attributeGroupNames = null;

    /**
     * The Class group dist.
     */
    public String classGroupDist;
    /**
     * The Class error rate.
     */
    public String classErrorRate;
    /**
     * The Record size.
     */
    public double recordSize;
    /**
     * The Valid class group dist.
     */
    public String validClassGroupDist ;
    /**
     * The Valid class error rate.
     */
    public String validClassErrorRate;
    /**
     * The Valid record size.
     */
    public double validRecordSize;

    /**
     * The Info gain.
     */
    public String infoGain;
}
