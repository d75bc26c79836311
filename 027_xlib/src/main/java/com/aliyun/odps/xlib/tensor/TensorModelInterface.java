/*
 * Accessors that each tensor model provides: writing a mode table by id or name, mode and core
 * ranks, mode column metadata, and text output.
 */
package com.aliyun.odps.xlib.tensor;

public interface TensorModelInterface {
    public void getMode(int modeId, String modeTableName) throws Exception;
    public void getMode(String modeName, String modeTableName) throws Exception;

    public long[] getModeRanks();
    public long getCoreRank();
    public String[] getModeColNames();
    public Class[] getModeColTypes() throws Exception;

    public String __repr__();
    public String toString();
}
