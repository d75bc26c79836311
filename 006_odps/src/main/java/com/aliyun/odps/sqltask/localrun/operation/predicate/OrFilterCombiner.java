/*
 * Merges two DataFilter objects into a new DataFilter whose predicate passes a row when either
 * source predicate passes. The result keeps the first filter's settings.
 */
package com.aliyun.odps.sqltask.localrun.operation.predicate;

import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.localrun.operation.DataFilter;

import java.util.function.Predicate;

public class OrFilterCombiner extends FilterCombiner {
    public OrFilterCombiner(DataFilter filter1, DataFilter filter2) {
        super(filter1, filter2);
    }

    @Override
    public DataFilter getCombinedFilter() {
        // Both source predicates are fetched on every test rather than captured now, so later
        // setPred calls on the sources take effect. pred2 runs only for rows pred1 rejects.
        Predicate<DataRow> pred = new Predicate<DataRow>() {
            @Override
            public boolean test(DataRow row) {
                Predicate<DataRow> pred1 = filter1.getPred();
                Predicate<DataRow> pred2 = filter2.getPred();
                return pred1.test(row) || pred2.test(row);
            }
        };

        // Settings come from filter1 alone; anything set only on filter2 is not carried over.
        DataFilter ret = new DataFilter(filter1.getSettings());
        ret.setPred(pred);

        return ret;
    }
}
