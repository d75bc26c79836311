package com.aliyun.odps.xlib.classification.randomforest;

/**
 * The type Attribute.
 */
public class Attribute {
    /**
     * The M index.
     */
    public int mIndex;
    /**
     * The M name.
     */
    public String mName;
    /**
     * The M is numeric.
     */
    public boolean mIsNumeric;

    /**
     * Instantiates a new Attribute.
     */
    public Attribute() {
        // An index of -1 means no column position was given; Node.toString prints the index only
        // when the name is null.
        mIndex = -1;
        mName = null;
        mIsNumeric = false;
    }

    /**
     * Instantiates a new Attribute.
     *
     * @param name the name
     */
    public Attribute(String name) {
        mName = name;
        mIndex = -1;
        mIsNumeric = false;
    }

    /**
     * Instantiates a new Attribute.
     *
     * @param name  the name
     * @param index the index
     */
    public Attribute(String name, int index) {
        // Numeric defaults to false, so this attribute is treated as nominal.
        mName = name;
        mIndex = index;
        mIsNumeric = false;
    }

    /**
     * Instantiates a new Attribute.
     *
     * @param name      the name
     * @param index     the index
     * @param isNumeric the is numeric
     */
    public Attribute(String name, int index, boolean isNumeric) {
        mName = name;
        mIndex = index;
        mIsNumeric = isNumeric;
    }
}
