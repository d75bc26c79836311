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
     * Orders nodes by memory in descending order: a node with more memory compares as less
     * than a node with less memory.
     */
    public int compareTo(InfoNode t) {
        return Long.compare(t.memory, this.memory);
    }
}
