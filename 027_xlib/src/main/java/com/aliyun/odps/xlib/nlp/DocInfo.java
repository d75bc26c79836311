/*
 * Plain mutable bean for a document column's name, index and type name, plus a document total; it
 * does no validation and is read and written only through its accessors.
 */
package com.aliyun.odps.xlib.nlp;

class DocInfo {

    private String mDocColName;
    private int mDocColIndex;
    private String mDocColType;


    /**
     * Kept as a long, so counts above the int range fit.
     */
    private long mDocTotal;


    public String getDocColName() {
        return mDocColName;
    }

    public void setDocColName(String categoryColName) {
        mDocColName = categoryColName;
    }


    public int getDocColIndex() {
        return mDocColIndex;
    }

    public void setDocColIndex(int categoryColIndex) {
        mDocColIndex = categoryColIndex;
    }

    public String getDocColType() {
        return mDocColType;
    }

    public void setDocColType(String categoryColType) {
        mDocColType = categoryColType;

    }


    public long getDocTotal() {
        return mDocTotal;
    }

    public void setDocTotal(long docTotal) {
        mDocTotal = docTotal;
    }

}
