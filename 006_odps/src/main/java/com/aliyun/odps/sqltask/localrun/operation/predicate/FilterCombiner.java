/*
 * Base for operators that merge two DataFilter objects; subclasses read the two protected fields
 * in getCombinedFilter to build the merged filter.
 */
package com.aliyun.odps.sqltask.localrun.operation.predicate;

import com.aliyun.odps.sqltask.localrun.operation.DataFilter;

public abstract class FilterCombiner {
    protected DataFilter filter1;
    protected DataFilter filter2;

    public FilterCombiner(DataFilter filter1, DataFilter filter2) {
        this.filter1 = filter1;
        this.filter2 = filter2;
    }

    public abstract DataFilter getCombinedFilter();
}
