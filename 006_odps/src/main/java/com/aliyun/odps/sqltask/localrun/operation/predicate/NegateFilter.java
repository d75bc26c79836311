/*
 * A DataFilter that passes exactly the rows its wrapped filter rejects, sharing that filter's
 * settings.
 */
package com.aliyun.odps.sqltask.localrun.operation.predicate;

import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.localrun.operation.DataFilter;

import java.util.function.Predicate;

public class NegateFilter extends DataFilter {
    public NegateFilter(DataFilter filter) {
        super(filter.getSettings());
        // The wrapped predicate is looked up on every test, so replacing it later with setPred is
        // reflected here.
        Predicate<DataRow> pred = new Predicate<DataRow>() {
            @Override
            public boolean test(DataRow row) {
                return !filter.getPred().test(row);
            }
        };

        this.setPred(pred);
    }
}
