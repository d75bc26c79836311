/*
 * Converts a physical table scan exactly as TableScanToPot does, then sets local mode on the
 * OdpsRelContext held by the shared conversion context.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableScan;

import org.apache.calcite.rel.RelNode;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalTableScanToPot extends TableScanToPot {
    private final static Log LOG = LogFactory.getLog(LocalTableScanToPot.class);

    @Override
    public void apply(OdpsPhysicalTableScan odpsPhysicalTableScan,
                      int ordinal,
                      RelNode parent,
                      PotConverter.ConvertContext ctx) {
        super.apply(odpsPhysicalTableScan, ordinal, parent, ctx);
        // This runs after the base conversion; the flag is stored on the context, not on the scan
        // operator.
        ctx.odpsRelContext.setLocalMode(true);
    }
}
