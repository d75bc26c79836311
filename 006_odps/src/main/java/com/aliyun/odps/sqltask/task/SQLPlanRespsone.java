/*
 * Describes the privileges a compiled SQL plan needs, as a list of Authorizes entries, each a
 * scope with read or write privileges. fromDetail covers data tasks: input tables need Select and
 * output tables need Update and Alter. fromDDLPlan inspects the DDL protobuf, sets sqlType and
 * builds entries per DDL kind. toJson serializes the result through a shared Gson that writes
 * protobuf messages with ProtoTypeAdapter and leaves out StorageDescriptor values.
 */
package com.aliyun.odps.sqltask.task;

import alsario.odps.ColumnDescriptionProtos;
import alsario.odps.DDLProtos;
import alsario.odps.StorageDescriptorProtos;
import alsario.odps.ddltask.Ddltask;

import com.aliyun.odps.compiler.DataTaskDetail;
import com.aliyun.odps.compiler.TableInfo;
import com.aliyun.odps.compiler.lot.ProtoTypeAdapter;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.bind.TreeTypeAdapter;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SQLPlanRespsone {
    public String sqlType;
    public List<Authorizes> authorizes;
    public String sql;
    public Ddltask.DDLTaskPB ddlTask;

    /**
     * Inputs are added before outputs, so a table that is both read and written appears twice.
     * sqlType, sql and ddlTask stay null.
     */
    public static SQLPlanRespsone fromDetail(DataTaskDetail dataTaskDetail) {
        SQLPlanRespsone sqlPlanRespsone = new SQLPlanRespsone();
        sqlPlanRespsone.authorizes = new ArrayList<>();
        for (TableInfo tableInfo : dataTaskDetail.inputTables) {
            Authorizes authorizes = new Authorizes();
            authorizes.readRequiredPriv = Collections.singletonList("Select");
            authorizes.scope = Scope.fromTableInfo(tableInfo);
            sqlPlanRespsone.authorizes.add(authorizes);
        }

        for (TableInfo tableInfo : dataTaskDetail.outputTables) {
            Authorizes authorizes = new Authorizes();
            authorizes.writeRequiredPriv = Arrays.asList("Update", "Alter");
            authorizes.scope = Scope.fromTableInfo(tableInfo);
            sqlPlanRespsone.authorizes.add(authorizes);
        }
        return sqlPlanRespsone;
    }


    /**
     * Keeps the plan as ddlTask in every case. Without an SqlDDL, or for an AlterTable with none
     * of the three handled changes, sqlType and authorizes stay null. The lists built here are
     * immutable singletons or fixed-size.
     */
    public static SQLPlanRespsone fromDDLPlan(Ddltask.DDLTaskPB plan) {
        SQLPlanRespsone ret = new SQLPlanRespsone();
        ret.ddlTask = plan;
        if (plan.hasSqlDDL()) {
            Ddltask.SqlDDL sqlDDL = plan.getSqlDDL();
            if (sqlDDL.hasAlterTable()) {
                DDLProtos.AlterTable alterTable = sqlDDL.getAlterTable();
                Authorizes authorizes = new Authorizes();
                authorizes.scope = new Scope(alterTable.getProject(), alterTable.getTableName());
                // Added columns are checked first, so they take precedence over partition changes
                // carried in the same AlterTable.
                if (alterTable.getAddColumnsCount() > 0) {
                    ret.sqlType = "ALTERTABLE_ADDCOLS";
                    authorizes.associated = new Scope(alterTable.getProject(),
                            alterTable.getTableName(), alterTable.getAddColumnsList());
                    authorizes.writeRequiredPriv = Collections.singletonList("Alter");
                    ret.authorizes = Collections.singletonList(authorizes);
                } else if (alterTable.hasAddPartition()) {
                    ret.sqlType = "ALTERTABLE_ADDPARTS";
                    DDLProtos.AlterTable.AddPartition ddl = alterTable.getAddPartition();
                    authorizes.associated = new Scope(alterTable.getProject(),
                            alterTable.getTableName(), ddl.getPartSpec(), null);
                    authorizes.writeRequiredPriv = Collections.singletonList("Create");
                    ret.authorizes = Collections.singletonList(authorizes);
                } else if (alterTable.hasDropPartition()) {
                    ret.sqlType = "ALTERTABLE_DROPPARTS";
                    DDLProtos.AlterTable.DropPartition ddl = alterTable.getDropPartition();
                    authorizes.associated = new Scope(alterTable.getProject(),
                            alterTable.getTableName(), ddl.getPartSpec(), null);
                    authorizes.writeRequiredPriv = Collections.singletonList("Drop");
                    ret.authorizes = Collections.singletonList(authorizes);
                }
            } else if (sqlDDL.hasCreateTable()) {
                ret.sqlType = "CREATETABLE";
                Authorizes authorizes = new Authorizes();
                DDLProtos.CreateTable createTable = sqlDDL.getCreateTable();
                // The scope is the project alone, since the table does not exist yet; the
                // associated scope carries the new table name and every column with its type.
                authorizes.scope = new Scope(createTable.getProject(), null);
                authorizes.associated = new Scope(createTable.getProject(), createTable.getTable());
                for (ColumnDescriptionProtos.ColumnDescription c : createTable.getColumnsList()) {
                    authorizes.associated.addColumn(c.getName(), c.getTypeInfo());
                }
                authorizes.writeRequiredPriv = Collections.singletonList("Create");
                ret.authorizes = Collections.singletonList(authorizes);
            } else if (sqlDDL.hasCreateTableLike()) {
                ret.sqlType = "CREATETABLE_LIKE";
                DDLProtos.CreateTableLike ddl = sqlDDL.getCreateTableLike();
                // Two entries result: Create on the destination project, and Describe read access
                // on the source table.
                Authorizes dest = new Authorizes();
                dest.scope = new Scope(ddl.getProject(), null);
                dest.associated = new Scope(ddl.getProject(), ddl.getTable());
                dest.writeRequiredPriv = Collections.singletonList("Create");
                Authorizes org = new Authorizes();
                org.scope = new Scope(ddl.getSourceProject(), ddl.getSourceTable());
                org.readRequiredPriv = Collections.singletonList("Describe");
                ret.authorizes = Arrays.asList(dest, org);
            } else if (sqlDDL.hasCreateViewAs()) {
            } else if (sqlDDL.hasDropTable()) {
                DDLProtos.DropTable ddl = sqlDDL.getDropTable();
                ret.sqlType = "DROPTABLE";
                Authorizes authorizes = new Authorizes();
                // Drop is required at project scope, with the table named only in the associated
                // scope.
                authorizes.scope = new Scope(ddl.getProject(), null);
                authorizes.associated = new Scope(ddl.getProject(), ddl.getTableName());
                authorizes.writeRequiredPriv = Collections.singletonList("Drop");
                ret.authorizes = Collections.singletonList(authorizes);
            } else if (sqlDDL.hasTruncateTable()) {
                DDLProtos.TruncateTable ddl = sqlDDL.getTruncateTable();
                ret.sqlType = "TRUNCATETABLE";
                Authorizes authorizes = new Authorizes();
                // Unlike DROPTABLE, the scope names the table directly, yet the privilege required
                // is still Drop.
                authorizes.scope = new Scope(ddl.getProject(), ddl.getTableName());
                authorizes.writeRequiredPriv = Collections.singletonList("Drop");
                ret.authorizes = Collections.singletonList(authorizes);
            } else {
                // Any other SqlDDL kind gets only the generic type and no authorizes list.
                ret.sqlType = "DDL";
            }
        }
        return ret;
    }

    public String toJson() {
        // Uses the shared static Gson, which is thread-safe. Without serializeNulls, null fields
        // such as an unset sql or ddlTask are left out of the output.
        return gson.toJson(this);
    }

    /**
     * HTML escaping is off, so characters like < and = in SQL text are written literally. The
     * type-hierarchy factory routes every protobuf Message subclass through ProtoTypeAdapter. The
     * exclusion strategy skips StorageDescriptor instances and every field of that type.
     */
    static Gson gson = new GsonBuilder().
            disableHtmlEscaping().
            setPrettyPrinting().
            // LOT type adapter bind here
                    registerTypeAdapterFactory(
                    TreeTypeAdapter.newTypeHierarchyFactory(Message.class, new ProtoTypeAdapter()))
            .addSerializationExclusionStrategy(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                    return false;
                }

                @Override
                public boolean shouldSkipClass(Class<?> aClass) {
                    return aClass == StorageDescriptorProtos.StorageDescriptor.class;
                }
            })
            .create();
}
