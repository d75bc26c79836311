/*
 * Shows a table's clustering as rows of cluster type, columns, sort columns and bucket count. The
 * add action opens a dialog on the current row, or on a blank entity, and on OK replaces the whole
 * list with one new entity built from the dialog. The constructor, reset, add and remove each
 * leave at most one row. original is the entry the tab was built with: reset returns to it, and
 * getOriginal lets callers compare it with the current row.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder.tab;

import com.aliyun.odps.studio.intellij.ddlbuilder.BaseDecoratorComponent;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.ColumnNameEntity;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.IndexEntity;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.SortColumnEntity;
import com.aliyun.odps.studio.intellij.ddlbuilder.panel.EditIndexPanel;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.AnActionButton;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * Table tab for the clustering of a table. Only the first entry is used in the DDL, so the add
 * action edits that one entry when it exists. An altered table's current clustering is kept as
 * the original, so the alter panel can tell whether it changed.
 */
public class IndexTab extends BaseDecoratorComponent<IndexEntity> {

    /**
     * Null for a table with no clustering yet, in which case reset leaves the list empty.
     */
    private IndexEntity original;

    public IndexTab() {
        this(null);
    }

    public IndexTab(IndexEntity original) {
        super(true);
        this.original = original;
        initTable();
        if (original != null) {
            displayEntities.add(original);
            updateTable();
        }
    }

    public IndexEntity getOriginal() {
        return original;
    }

    private ColumnInfo<IndexEntity, String> clusterHeader = new ColumnInfo<IndexEntity, String>("cluster") {
        @Nullable
        @Override
        public String valueOf(IndexEntity o) {
            // An unset cluster type shows as an empty cell rather than the text "null".
            return o.getCluster() == null ? "" : o.getCluster().name();
        }
    };

    private ColumnInfo<IndexEntity, String> columnsHeader = new ColumnInfo<IndexEntity, String>("columns") {
        @Nullable
        @Override
        public String valueOf(IndexEntity o) {
            // Column names joined by a comma and a space, for example columns a and b show as "a,
            // b".
            return o.getColumns() == null ? "" : o.getColumns().stream().map(ColumnNameEntity::getName)
                .collect(Collectors.joining(", "));
        }
    };

    private ColumnInfo<IndexEntity, String> sortHeader = new ColumnInfo<IndexEntity, String>("sorted by") {
        @Nullable
        @Override
        public String valueOf(IndexEntity o) {
            if (o.getSortColumns() == null) {
                return "";
            }
            List<String> items = new ArrayList<>();
            for (SortColumnEntity s : o.getSortColumns()) {
                // Each sort column shows its name, a space, then its sort value, and the items are
                // joined by a comma and a space.
                items.add(s.getName() + " " + s.getSort());
            }
            return String.join(", ", items);
        }
    };

    private ColumnInfo<IndexEntity, String> bucketsHeader = new ColumnInfo<IndexEntity, String>("buckets") {
        @Nullable
        @Override
        public String valueOf(IndexEntity o) {
            return String.valueOf(o.getBuckets());
        }
    };

    @Override
    protected void initTable() {
        this.tableModel = new ListTableModel<>(
            new ColumnInfo[] {clusterHeader, columnsHeader, sortHeader, bucketsHeader},
            displayEntities,
            0);
        this.tableView.setModelAndUpdateColumns(tableModel);
    }

    /**
     * Opens the clustering editor on the entry there is (or a new one) and keeps it on OK; a
     * bucket count that is not a number leaves the dialog open.
     */
    @Override
    protected void add(AnActionButton anActionButton) {
        // With no row, a fresh entity is used and the panel gets null, so it opens blank;
        // otherwise the panel is filled from the first row.
        IndexEntity entity = displayEntities.isEmpty() ? new IndexEntity() : displayEntities.get(0);
        EditIndexPanel editPanel = new EditIndexPanel(displayEntities.isEmpty() ? null : entity);
        DialogBuilder dialogBuilder = new DialogBuilder().centerPanel(editPanel).title("edit cluster");
        dialogBuilder.setOkOperation(() -> {
            long buckets;
            try {
                // The trim lets " 8 " parse. Text that is not a number, or is beyond the range of
                // a long, returns early, so the dialog stays open and the list is unchanged.
                buckets = Long.parseLong(editPanel.getBuckets().trim());
            } catch (NumberFormatException e) {
                return;
            }
            // Builds a new entity instead of changing the one shown, so original keeps its values
            // and still describes the clustering from before any edits.
            IndexEntity edited = new IndexEntity();
            edited.setCluster(editPanel.getCluster());
            edited.setBuckets(buckets);
            // Copies the panel's lists so the entity does not share them with the panel.
            edited.setColumns(new ArrayList<>(editPanel.getColumns()));
            edited.setSortColumns(new ArrayList<>(editPanel.getSortColumns()));
            displayEntities.clear();
            displayEntities.add(edited);
            updateTable();
            // With an OK operation set, the dialog closes only when the operation closes it, so it
            // closes here and only once the input has been accepted.
            dialogBuilder.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
        });
        dialogBuilder.show();
    }

    @Override
    protected void remove(AnActionButton anActionButton) {
        displayEntities.remove(selectedEntity);
        updateTable();
    }

    /**
     * Back to the original clustering, or none.
     */
    public void reset() {
        displayEntities.clear();
        if (original != null) {
            // The same original object goes back into the list.
            displayEntities.add(original);
        }
        updateTable();
    }
}
