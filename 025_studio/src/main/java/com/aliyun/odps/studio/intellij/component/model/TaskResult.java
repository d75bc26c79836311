package com.aliyun.odps.studio.intellij.component.model;

/**
 * Results can be read all at once or one at a time by the position of a statement in the task.
 */
public interface TaskResult {

    /**
     * get all results.
     * @return an array of Objects.
     */
    Object[] getResults();

    /**
     * get result for specific statement appearing the order in the task.
     * @param statementIndex result for specific statement appearing the order in the task.
     */
    Object getResult(Object statementIndex);

}
