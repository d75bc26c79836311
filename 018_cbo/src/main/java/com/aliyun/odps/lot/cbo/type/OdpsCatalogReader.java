/*
 * Supplies Calcite planner tables from a SchemaPlus. For a two-part name, the first part picks the
 * table from the schema and the second is passed as an id when wrapping it in an OdpsRelOptTable,
 * together with the shared type factory and rel context. Instances come only from create, and no
 * planner rules are registered.
 */
package com.aliyun.odps.lot.cbo.type;

import com.aliyun.odps.lot.cbo.OdpsRelContext;

import java.util.List;

import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptSchema;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.SchemaPlus;

public class OdpsCatalogReader implements RelOptSchema {
    private final SchemaPlus schema;
    private final RelDataTypeFactory typeFactory;
    private final OdpsRelContext ctx;

    private OdpsCatalogReader(SchemaPlus schema,
                              RelDataTypeFactory typeFactory,
                              OdpsRelContext ctx) {
        this.schema = schema;
        this.typeFactory = typeFactory;
        this.ctx = ctx;
    }

    public static OdpsCatalogReader create(SchemaPlus schema,
                                           RelDataTypeFactory factory,
                                           OdpsRelContext ctx) {
        return new OdpsCatalogReader(schema, factory, ctx);
    }

    @Override
    public RelOptTable getTableForMember(List<String> names) {
        // names must hold at least two entries or get throws IndexOutOfBoundsException, and the
        // schema entry must be an OdpsTable or the cast fails.
        String name = names.get(0);
        String id = names.get(1);
        OdpsTable table = (OdpsTable) schema.getTable(name);
        return OdpsRelOptTable.create(ctx, this, table, typeFactory, id);
    }

    @Override
    public RelDataTypeFactory getTypeFactory() {
        return typeFactory;
    }

    @Override
    public void registerRules(RelOptPlanner planner) throws Exception {
    }

    public SchemaPlus getSchema() {
        return schema;
    }

}
