package com.aliyun.openservices.odps.jobs;

/**
 * 描述{@link Job}中各{@link Task}的有向无环图(<span lang="en-us">DAG</span>)。
 */
public abstract class Dag {
    private String comment;

    /**
     * Only subclasses can create instances; this base class holds nothing but the comment.
     */
    protected Dag() {
    }

    /**
     * 获取对本有向无环图的描述。
     *
     * @return
     * 本有向无环图的描述。
     */
    public String getComment() {
        return comment;
    }

    /**
     * 设置对本有向无环图的描述。
     *
     * @param comment
     *          本有向无环图的描述。
     */
    public void setComment(String comment) {
        this.comment = comment;
    }
}
