package com.aliyun.odps.xlib.tensor;

/**
 * 记录内存大小与索引的节点
 */
class InfoNode implements Comparable<InfoNode> {
    long memory;
    int index;

    InfoNode(long memory, int index) {
        this.memory = memory;
        this.index = index;
    }

    /**
     * Returns 0 when the other node has less memory and 1 otherwise, so this is not a symmetric
     * ordering and no node ever compares as less than another.
     */
    public int compareTo(InfoNode t) {
        if (t.memory < this.memory)
            return 0;
        return 1;
    }
}
