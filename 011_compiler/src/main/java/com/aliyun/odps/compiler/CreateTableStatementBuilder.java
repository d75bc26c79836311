/*
 * Regenerates a CREATE TABLE statement from the metadata resolved for a table reference. build
 * reads the TableTypeInfo attached by TreeExt. When no metadata Table is present, it returns a
 * statement with only the column and partition schemas. Otherwise it turns the table parameters,
 * shard settings and storage descriptor into clauses, using the private helpers for clustering,
 * stored-by, file format, row format and SerDe properties. Each statement returned has checkExists
 * set, and its comment, lifecycle, changelogs and data source left null.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.meta.Order;
import com.aliyun.odps.compiler.meta.SerDeInfo;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;

import java.util.Map;

public class CreateTableStatementBuilder {
    /**
     * Provides the compile command, whose properties decide which file format counts as the
     * default.
     */
    private CompilerContext context;

    CreateTableStatementBuilder(CompilerContext context) {
        this.context = context;
    }

    public CreateTableStatement build(TableNameRef t) {
        TableTypeInfo tableTypeInfo = TreeExt.tableTypeInfo(t);
        // The reference must already carry type info; without it, the following line throws when
        // assertions are off.
        assert (tableTypeInfo != null);
        Table table = tableTypeInfo.table;
        // Without a metadata Table, only the type-derived schemas are available to build from.
        if (table == null) {
            return new CreateTableStatement(
                t.pt,
                t,
                false,
                true,
                Type2Decl.fromType(new TableType(tableTypeInfo.getColumnsType())),
                Type2Decl.fromType(new TableType(tableTypeInfo.getPartitionsType())),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null);
        }
        // Column declarations combine the resolved types with the table's own schema columns.
        TableTypeDeclaration columnSchema =
            Type2Decl.fromType(
                new TableType(tableTypeInfo.getColumnsType()),
                table.getSchema().getColumns());
        TableTypeDeclaration partitionSchema = null;
        if (tableTypeInfo.partitionsType != null) {
            partitionSchema =
                Type2Decl.fromType(
                    new TableType(tableTypeInfo.getPartitionsType()),
                    table.getSchema().getPartitionColumns());
            // Nullability is cleared on partition columns so that none is rendered for them.
            for (NameType column : partitionSchema.getColumns()) {
                column.setNullableSpec(null);
            }
        }

        String storageHandler = null;
        SyntaxTreeNodeList<KeyValueProperty> props = null;
        // Whitelisted parameter keys become TBLPROPERTIES entries. A key equal to storage_handler,
        // ignoring case, is taken out as the stored-by handler, and all other keys are dropped. An
        // empty result becomes null so that toString prints no empty property list.
        if (table.getParameters() != null) {
            props = new SyntaxTreeNodeList<>();
            for (Map.Entry<String, String> entry : table.getParameters().entrySet()) {
                if (AntlrScriptParser.checkTablePropertyWhiteList(entry.getKey())) {
                    props.add(
                        new KeyValueProperty(
                            Token.EOF,
                            new StringLiteral(entry.getKey()),
                            new StringLiteral(entry.getValue())));
                } else if (entry.getKey().equalsIgnoreCase("storage_handler")) {
                    storageHandler = entry.getValue();
                }
            }
            if (props.isEmpty()) {
                props = null;
            }
        }

        // A shard count or hub lifecycle of zero is treated as absent, the same as a missing shard
        // record.
        BigintLiteral shards =
                table.getShard() == null || table.getShard().getShardNum() == 0
                        ? null : new BigintLiteral(table.getShard().getShardNum());

        BigintLiteral hubLifecycle =
                table.getShard() == null || table.getShard().getHubLifecycle() == 0
                        ? null : new BigintLiteral(table.getShard().getHubLifecycle());

        StorageDescriptor sd = table.getStorageDescriptor();
        assert sd != null;

        // ClusteredByClause
        ClusteredByClause clusterBy = getClusterBy(sd);

        // RowFormatClause
        TableFileFormat fileFormat = null;
        TableRowFormat rowFormat = null;
        StoredByClause storedByClause = null;
        // A storage handler produces only a stored-by clause, which keeps to the constructor's
        // rule that stored-by excludes file format.
        if (storageHandler != null) {
            storedByClause = mutateStoredBy(storageHandler, sd);
        } else {
            fileFormat = mutateFileFormat(sd);
            // A row format is added only when there is no file format, or when the file format
            // carries no name, as in the form that lists input and output classes.
            if (fileFormat == null || fileFormat.getFormatName() == null) {
                rowFormat = mutateRowFormat(sd.getSerDeInfo());
            }
        }
        // Location
        StringLiteral location = table.isExternal() ? new StringLiteral(sd.getLocation()) : null;

        // Resources
        StringLiteral resource = (sd.getSerDeInfo().getResources() == null
                || sd.getSerDeInfo().getResources().isEmpty())
                ? null : new StringLiteral(MetaInfoGen.formatSerDeResources(sd.getSerDeInfo().getResources()));

        return
            new CreateTableStatement(
                t.pt,
                t,
                table.isExternal(),
                true,
                columnSchema,
                partitionSchema,
                null,
                null,
                props,
                shards,
                hubLifecycle,
                null,
                clusterBy,
                rowFormat,
                fileFormat,
                storedByClause,
                location,
                resource,
                null);
    }

    /**
     * forFormat maps the input, output and SerDe classes to a format name. A name equal to
     * odps.sql.default.file.format (CFILE when unset) yields no clause, because it is the default.
     * When no name is found, the two class names are emitted unless both are the CFile input and
     * output classes.
     */
    private TableFileFormat mutateFileFormat(StorageDescriptor sd) {
        TableFileFormat fileFormat = null;
        String s =
            TableFileFormat.forFormat(
                sd.getInputFormat(),
                sd.getOutputFormat(),
                sd.getSerDeInfo().getSerializationLib());
        if (s != null) {
            if (!s.equals(
                context
                    .getCompileCommand()
                    .getProperty("odps.sql.default.file.format", "CFILE"))) {
                fileFormat = new TableFileFormat(Token.EOF, new Identifier(s));
            }
        } else if (!sd
                .getInputFormat()
                .equals("com.aliyun.alsario.serde.CFileInputFormat")
                || !sd.getOutputFormat()
                .equals("com.aliyun.alsario.serde.CFileOutputFormat")) {
            fileFormat = new TableFileFormat(
                Token.EOF,
                new StringLiteral(sd.getInputFormat()), new StringLiteral(sd.getOutputFormat()));
        }
        return fileFormat;
    }

    /**
     * Builds clustering only when the bucket count is positive. Bucket columns are paired by index
     * with bucketColumnOrders, so that list must be at least as long, and DESC marks a column as
     * descending. Sort columns are optional. Range clustering is chosen when odps.cluster.type
     * equals range, with key and value both matched ignoring case; if several keys match, the last
     * one iterated wins.
     */
    private ClusteredByClause getClusterBy(StorageDescriptor sd) {
        ClusteredByClause clusterBy = null;
        if (sd.getBucketCount() > 0) {
            SyntaxTreeNodeList<OrderByExpression> clusters =
                new SyntaxTreeNodeList<>(sd.getBucketColumns().size());
            for (int i = 0; i < sd.getBucketColumns().size(); i++) {
                String col = sd.getBucketColumns().get(i);
                Order.OrderType orderType = sd.getBucketColumnOrders().get(i);
                clusters.add(
                    new OrderByExpression(
                        new ColumnVariableFactor(null, new Identifier(col)),
                        orderType == Order.OrderType.DESC));
            }
            SyntaxTreeNodeList<OrderByExpression> sorts = null;
            if (sd.getSortColumns() != null) {
                sorts = new SyntaxTreeNodeList<>(sd.getSortColumns().size());
                for (Order order : sd.getSortColumns()) {
                    sorts.add(
                        new OrderByExpression(
                            new ColumnVariableFactor(null, new Identifier(order.getColumnName())),
                            order.getOrderType() == Order.OrderType.DESC));
                }
            }
            boolean isRange = false;
            if (sd.getParameters() != null) {
                for (Map.Entry<String, String> entry : sd.getParameters().entrySet()) {
                    if (entry.getKey().equalsIgnoreCase("odps.cluster.type")) {
                        isRange = entry.getValue().equalsIgnoreCase("range");
                    }
                }
            }
            clusterBy =
                new ClusteredByClause(
                    Token.EOF, clusters, sorts, new BigintLiteral(sd.getBucketCount()), isRange);
        }
        return clusterBy;
    }

    /**
     * The handler name is paired with the SerDe parameters, which are filtered by toSerDeParams.
     */
    private StoredByClause mutateStoredBy(String storageHandler, StorageDescriptor sd) {
        return new StoredByClause(
            Token.EOF,
            new StringLiteral(storageHandler),
            toSerDeParams(sd.getSerDeInfo().getParameters()));
    }

    /**
     * Needs both a SerDe library and parameters. The CFile SerDe produces no clause; any other
     * library is emitted together with its filtered parameters.
     */
    private TableRowFormat mutateRowFormat(SerDeInfo serDeInfo) {
        String lib = serDeInfo.getSerializationLib();
        Map<String, String> sdParams = serDeInfo.getParameters();
        if (lib != null && sdParams != null) {
            if (lib.equals("com.aliyun.alsario.serde.CFileSerDe")) {
                return null;
            } else {
                return new TableRowFormat(
                    Token.EOF,
                    new StringLiteral(lib),
                    toSerDeParams(sdParams));
            }
        }
        return null;
    }

    /**
     * The parameters map is iterated directly, so it must be non-null. serialization.format and
     * resources are skipped, since resources are emitted separately as USING. An empty result is
     * returned as null.
     */
    private SyntaxTreeNodeList<KeyValueProperty> toSerDeParams(Map<String, String> parameters) {
        SyntaxTreeNodeList<KeyValueProperty> serDeProps = new SyntaxTreeNodeList<>();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (entry.getKey().equals("serialization.format")
                || entry.getKey().equals("resources")) {
                continue;
            }
            serDeProps.add(
                new KeyValueProperty(
                    Token.EOF,
                    new StringLiteral(entry.getKey()),
                    new StringLiteral(entry.getValue())));
        }
        return serDeProps.isEmpty() ? null : serDeProps;
    }
}
