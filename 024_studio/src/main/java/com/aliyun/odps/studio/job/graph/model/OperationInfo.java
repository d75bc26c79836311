/*
 * Turns one compiled query operation into a display record. The constructor renders the operator
 * as explain text, and records the project, table and partitions when the operator scans a table.
 * It also groups the operation's user functions by language through GraphUtil. Nothing in this
 * class sets operationMetrics, so it stays null until setOperationMetrics is called.
 */
package com.aliyun.odps.studio.job.graph.model;

import alsario.odps.PartitionSpecProtos;
import alsario.odps.pot.Tablescan;

import com.aliyun.odps.compiler.explain.ExplainGenerator;
import com.aliyun.odps.compiler.explain.Operation;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.job.graph.GraphUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class OperationInfo {

    /**
     * Two-space separator handed to ExplainGenerator when it renders the operator text.
     */
    private static final String DELIMITER = "  ";

    private String operationId;

    private DataSource dataSource;

    private String operationStr;

    private String operationMetrics;

    private Map<String, Set<String>> userLanguages;

    public OperationInfo(Operation operation) {
        this.operationId = operation.getId();
        // trim removes whitespace around the rendered text, so the stored string starts and ends
        // with content.
        this.operationStr = ExplainGenerator.visitOperation(null, null, operation.getOperator(), DELIMITER).trim();
        this.dataSource = this.genDataSource(operation);
        this.userLanguages = GraphUtil.buildLanguageFunctions(operation.userFunctions);
    }

    /**
     * Returns null unless the operator has a data source and that source is a table scan, so
     * callers must handle a null dataSource for operations that read no table.
     */
    private DataSource genDataSource(Operation operation) {
        if (operation.getOperator().hasDataSource() && operation.getOperator().getDataSource().hasTableScan()) {
            Tablescan.TableScan tableScan = operation.getOperator().getDataSource().getTableScan();
            DataSource dataSource = new DataSource(tableScan.getProject(), tableScan.getTable());
            // When the scan lists no partitions, partitionList stays null rather than becoming an
            // empty list.
            if (CollectionsUtil.isNotEmpty(tableScan.getPartitionsList())) {
                List<PartitionSpecProtos.PartitionSpec> partitionSpecs = tableScan.getPartitionsList();
                dataSource.setPartitionList(InputOutputTable.analysisPartition(partitionSpecs));
            }
            return dataSource;
        }
        return null;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public String getOperationStr() {
        return operationStr;
    }

    public void setOperationStr(String operationStr) {
        this.operationStr = operationStr;
    }

    public String getOperationMetrics() {
        return operationMetrics;
    }

    public void setOperationMetrics(String operationMetrics) {
        this.operationMetrics = operationMetrics;
    }

    public Map<String, Set<String>> getUserLanguages() {
        return userLanguages;
    }

    /**
     * The name differs from getUserLanguages, but both touch the same userLanguages field.
     */
    public void setLanguageFunctions(Map<String, Set<String>> userLanguages) {
        this.userLanguages = userLanguages;
    }

    /**
     * Project, table and optional partition strings of a scanned table. The constructor is
     * private, so only code inside OperationInfo can create one.
     */
    static class DataSource {
        private String projectName;
        private String tableName;
        private List<String> partitionList;

        private DataSource(String projectName, String tableName) {
            this.projectName = projectName;
            this.tableName = tableName;
        }

        public String getProjectName() {
            return projectName;
        }

        public void setProjectName(String projectName) {
            this.projectName = projectName;
        }

        public String getTableName() {
            return tableName;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public List<String> getPartitionList() {
            return partitionList;
        }

        public void setPartitionList(List<String> partitionList) {
            this.partitionList = partitionList;
        }
    }
}
