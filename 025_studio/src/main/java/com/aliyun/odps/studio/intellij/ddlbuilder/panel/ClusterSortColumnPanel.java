/*
 * Provides the two-column table of sort columns (name and ASC/DESC) for the index editor. Rows are
 * the inherited displayEntities list, preloaded from the index entity; besides its own add and
 * remove buttons, it accepts entries pushed from the cluster column panel through
 * add(ColumnNameEntity) and renames from alterName. New entries always start as ascending.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder.panel;

import com.aliyun.odps.studio.intellij.ddlbuilder.BaseDecoratorComponent;
import com.aliyun.odps.studio.intellij.ddlbuilder.cellEditor.SelectTypeEditor;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.ColumnNameEntity;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.IndexEntity;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.SortColumnEntity;
import com.intellij.ui.AnActionButton;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;

import java.util.Arrays;

import javax.swing.table.TableCellEditor;

import org.jetbrains.annotations.Nullable;

public class ClusterSortColumnPanel extends BaseDecoratorComponent<SortColumnEntity> {

    private ColumnInfo<SortColumnEntity, String> header1 = new ColumnInfo<SortColumnEntity, String>("") {
        @Nullable
        @Override
        public String valueOf(SortColumnEntity o) {
            return o.getName();
        }

        @Override
        public boolean isCellEditable(SortColumnEntity o) {
            return true;
        }

        @Override
        public void setValue(SortColumnEntity o, String s) {
            o.setName(s);
            updateTable();
        }
    };


    /**
     * Direction column; edited through a selector offering only ASC and DESC.
     */
    private ColumnInfo<SortColumnEntity, IndexEntity.Sort> header2 = new ColumnInfo<SortColumnEntity, IndexEntity.Sort>("") {
        @Nullable
        @Override
        public IndexEntity.Sort valueOf(SortColumnEntity o) {
            return o.getSort();
        }

        @Override
        public boolean isCellEditable(SortColumnEntity o) {
            return true;
        }

        @Override
        public void setValue(SortColumnEntity o, IndexEntity.Sort s) {
            o.setSort(s);
            updateTable();
        }

        @Nullable
        @Override
        public TableCellEditor getEditor(SortColumnEntity sortColumnEntity) {
            // A new editor is built on each edit, with the row's current direction preselected.
            return new SelectTypeEditor(Arrays.asList(new Object[]{IndexEntity.Sort.ASC, IndexEntity.Sort.DESC}), sortColumnEntity.getSort());
        }
    };


    /**
     * When the entity is non-null its sort column list must be non-null too; an empty list leaves
     * the counter untouched, just as a null entity does.
     */
    public ClusterSortColumnPanel(IndexEntity entity) {
        super(false);

        if (entity != null && entity.getSortColumns().size() > 0) {
            displayEntities.addAll(entity.getSortColumns());
            index = displayEntities.size();
        }

        initTable();
    }


    @Override
    protected void initTable() {
        tableModel = new ListTableModel(new ColumnInfo[]{header1, header2}, displayEntities, 0);
        tableView.setModelAndUpdateColumns(tableModel);
    }

    @Override
    protected void add(AnActionButton anActionButton) {
        String name = "col" + (index++);
        SortColumnEntity entity = new SortColumnEntity(name, IndexEntity.Sort.ASC);
        displayEntities.add(entity);
        updateTable();
    }

    /**
     * Adds the column as ascending unless a row with the same name already exists, so mirroring
     * the same column twice yields one row. The counter also advances, so later generated names
     * keep moving forward past the mirrored rows.
     */
    public void add(ColumnNameEntity entity) {
        boolean exist = displayEntities.stream().anyMatch(e -> e.getName().equals(entity.getName()));
        if (!exist) {
            SortColumnEntity sortColumnEntity = new SortColumnEntity(entity.getName(), IndexEntity.Sort.ASC);
            displayEntities.add(sortColumnEntity);
            index++;
            updateTable();
        }
    }


    /**
     * Renames every row whose name matches, not just the first, and refreshes even when none
     * matched.
     */
    public void alterName(String oriName, String newName) {
        displayEntities.stream().filter(e -> e.getName().equals(oriName)).forEach(e -> e.setName(newName));
        updateTable();
    }

    @Override
    protected void remove(AnActionButton anActionButton) {
        displayEntities.remove(selectedEntity);
        updateTable();
    }

}
