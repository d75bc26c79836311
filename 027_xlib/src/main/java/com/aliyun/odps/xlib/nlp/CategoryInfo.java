/*
 * Holds the column layout that ChiSquareTest passes to its distributed job: the category column's
 * name, index and type name, the document column's index, and a sample total. It is a plain
 * mutable bean with no validation. The indexes ChiSquareTest stores are positions within its
 * selected-column projection, not within the source table.
 */
package com.aliyun.odps.xlib.nlp;

class CategoryInfo {

    private String mCategoryColName;
    private int mCategoryColIndex;
    private String mCategoryColType;
    /**
     * ChiSquareTest never sets this, so it stays 0 for that caller.
     */
    long mSampleTotal;

    private int mDocColIndex;


    public String getCategoryColName() {
        return mCategoryColName;
    }

    public void setCategoryColName(String categoryColName) {
        mCategoryColName = categoryColName;
    }

    public int getCategoryColIndex() {
        return mCategoryColIndex;
    }

    public void setCategoryColIndex(int categoryColIndex) {
        mCategoryColIndex = categoryColIndex;
    }

    public String getCategoryColType() {
        return mCategoryColType;
    }

    public void setCategoryColType(String categoryColType) {
        mCategoryColType = categoryColType;

    }

    public long getSampleTotal() {
        return mSampleTotal;
    }

    public void setSampleTotal(long sampleTotal) {
        mSampleTotal = sampleTotal;
    }

    public int getDocColIndex() {
        return mDocColIndex;
    }

    public void setDocColIndex(int docColIndex) {
        mDocColIndex = docColIndex;
    }

}
