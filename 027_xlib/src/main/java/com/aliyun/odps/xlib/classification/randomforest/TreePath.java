package com.aliyun.odps.xlib.classification.randomforest;

/**
 * Decision tree path. Including every edge of one path, the total number
 * of leaf records, the leaf vote probability
 */
public class TreePath implements Comparable {
    String[] edges;
    Object leafVote;
    double leafRecordSize;
    double leafVoteProp;

    @Override
    public int compareTo(Object o) {
        TreePath self = this;
        TreePath other = (TreePath) o;

        // Orders by leaf vote text ascending, then by leaf record size descending, so larger
        // leaves come first within a class; ties give 0.
        if (self.leafVote.toString().compareTo(other.leafVote.toString()) < 0) {
            return -1;
        }

        if (self.leafVote.toString().compareTo(other.leafVote.toString()) > 0) {
            return 1;
        }

        if (self.leafRecordSize < other.leafRecordSize) {
            return 1;
        }

        if (self.leafRecordSize > other.leafRecordSize) {
            return -1;
        }

        return 0;
    }
}
