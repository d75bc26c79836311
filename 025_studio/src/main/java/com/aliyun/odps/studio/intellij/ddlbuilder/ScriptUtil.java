/*
 * Static helpers that render DDL clauses from entity lists: column list, comment, clustering and
 * table properties. A helper given an empty list or comment returns an empty string. Otherwise the
 * clause ends in a newline when isLine is true, or in ";\n" to end the statement. refreshMeta runs
 * separately, in the background, after DDL is submitted.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder;

import com.aliyun.odps.compiler.StringLiteral;
import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.component.util.ResourceEditorUtil;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.ColumnEntity;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.ColumnNameEntity;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.IndexEntity;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.NotNullEnum;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.PropEntity;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.SortColumnEntity;
import com.aliyun.odps.studio.project.odps.EmptyStudioTable;
import com.aliyun.odps.studio.project.odps.StudioOdps;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.openapi.project.Project;

import java.util.List;

public class ScriptUtil {

    /**
     * Produces "COMMENT <literal>\n", with the text escaped by StringLiteral, or an empty string
     * for a null or empty comment.
     */
    public static String parseComment(String comment) {
        StringBuffer script = new StringBuffer();
        if (comment != null && !comment.isEmpty()) {
            script.append("COMMENT ").append(StringLiteral.toLiteralString(comment)).append("\n");
        }

        return script.toString();
    }

    /**
     * Renders the parenthesised column list, one backquoted column per line with commas between
     * entries. For views only names and comments are written, with no type or NOT NULL. For
     * example, columns a (BIGINT, not null) and b (STRING) with isView false and isLine true give
     * "(\n  `a` BIGINT NOT NULL,\n  `b` STRING)\n".
     */
    public static String parseColumns(List<ColumnEntity> columns, boolean isView, boolean isLine) {
        StringBuffer script = new StringBuffer();
        // An empty list yields no clause at all, not "()".
        if (columns.size() == 0) {
            return script.toString();
        }
        script.append("(\n");

        boolean first = true;
        for (ColumnEntity entity : columns) {
            if (first) {
                first = false;
            } else {
                script.append(',').append("\n");
            }
            script.append("  `").append(entity.getName()).append("` ");
            // Views have no column types or constraints, so those parts are written only for
            // tables.
            if (!isView) {
                script.append(entity.getTypeInfo());
                if (entity.getNotNull() == NotNullEnum.TRUE) {
                    script.append(" NOT NULL");
                }
            }
            String comment = entity.getComment();
            if (comment != null && !comment.isEmpty()) {
                comment = StringLiteral.toLiteralString(comment);
                script.append(" COMMENT ").append(comment);
            }
        }
        script.append(")");
        script.append(isLine ? "\n" : ";\n");
        return script.toString();
    }

    /**
     * Only the first IndexEntity is used. Its cluster kind chooses between hash (CLUSTERED BY) and
     * range (RANGE CLUSTERED BY) clustering. For example, a hash cluster on id, sorted by id ASC
     * with 4 buckets, gives "CLUSTERED BY (id) SORTED BY (id ASC) INTO 4 BUCKETS" followed by the
     * terminator.
     */
    public static String parseIndices(List<IndexEntity> indices, boolean isLine) {
        StringBuffer script = new StringBuffer();
        if (indices.size() > 0) {
            IndexEntity entity = indices.get(0);
            if (entity.getCluster() == IndexEntity.Cluster.HashCluster) {
                script.append("CLUSTERED BY ");
            } else {
                script.append("RANGE CLUSTERED BY ");
            }

            script.append("(");
            boolean first = true;
            for (ColumnNameEntity column : entity.getColumns()) {
                if (first) {
                    script.append(column.getName());
                    first = false;
                } else {
                    script.append(",").append(column.getName());
                }
            }
            script.append(") ");
            List<SortColumnEntity> sortColumns = entity.getSortColumns();
            // A null or empty sort list drops the SORTED BY part entirely.
            if (sortColumns != null && sortColumns.size() > 0) {
                script.append("SORTED BY (");
                boolean firstSort = true;
                for (SortColumnEntity sort : sortColumns) {
                    if (firstSort) {
                        script.append(sort.getName()).append(" ").append(sort.getSort().toString());
                        firstSort = false;
                    } else {
                        script.append(",").append(sort.getName()).append(" ").append(sort.getSort().toString());
                    }
                }
                script.append(") ");
            }
            script.append("INTO ").append(entity.getBuckets()).append(" BUCKETS");
            script.append(isLine ? "\n" : ";\n");
        }
        return script.toString();
    }

    public static String parseProperties(List<PropEntity> props, boolean isLine) {
        StringBuffer script = new StringBuffer();
        if (props.size() > 0) {
            script.append("TBLPROPERTIES ( ");
            boolean fisrt = true;
            for (PropEntity entity : props) {
                // Each pair is written as "key" = "value" in double quotes, and pairs are joined
                // with commas.
                String content = String.format("\"%s\" = \"%s\"", entity.getProperty(), entity.getValue());
                if (fisrt) {
                    script.append(content);
                    fisrt = false;
                } else {
                    script.append(",").append(content);
                }
            }
            script.append(" )");
            script.append(isLine ? "\n" : ";\n");
        }
        return script.toString();
    }

    /**
     * Returns immediately after queueing a background task. For each table that task finds in the
     * DDL, it sends a notification to the project's metadata listeners with the flag set to false.
     */
    public static void refreshMeta(String sql, Project project, StudioOdpsProject odpsProject) {
        StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter(StudioBundle.msg("odps.script.meta.sync")) {
            @Override
            public void run(ProgressIndicator progressIndicator) {
                List<EmptyStudioTable> odpsStudioTables = ResourceEditorUtil.findTablesInDdlStatament(project, sql, odpsProject);
                // No tables were found in the statement, so there is nothing to notify.
                if (CollectionsUtil.isEmpty(odpsStudioTables)) return;
                StudioOdps odps = odpsProject.getMeta();
                for (EmptyStudioTable table : odpsStudioTables) {
                    odps.notifyListener(table, false);
                }
            }
        });
    }
}
