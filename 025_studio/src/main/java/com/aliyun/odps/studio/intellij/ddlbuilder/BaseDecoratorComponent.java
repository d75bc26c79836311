/*
 * Wraps a single-selection table of entities in a toolbar panel whose add, remove, move-up and
 * move-down buttons edit the shared displayEntities list. Subclasses supply initTable, add and
 * remove. Every reorder goes through updateTable, which reloads the model from displayEntities
 * and, when enabled, asks the listener to rebuild the SQL. The selection listener keeps
 * selectedEntity in step with the table, and the move actions depend on that field.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder;

import com.intellij.ui.AnActionButton;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.table.TableView;
import com.intellij.util.ui.ListTableModel;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

public abstract class BaseDecoratorComponent<T> extends JPanel {

    protected TableView<T> tableView;
    protected ListTableModel<T> tableModel;
    /**
     * The live list shown in the table; the model is reloaded from it on every updateTable.
     */
    protected List<T> displayEntities = new ArrayList<>();
    /**
     * Tracks the table's current selection through updateSelect; null when nothing is selected.
     */
    protected T selectedEntity;
    protected JComponent component;
    protected ToolbarDecorator decorator;
    protected int index = 1;
    protected DdlChangeListener listener;
    protected boolean notifyLisener;

    public void setListener(DdlChangeListener listener) {
        this.listener = listener;
    }

    private int old_width = 0, old_height = 0;

    /**
     * createMainComponent must run first, because updateDecorator adds the panel it builds.
     */
    public BaseDecoratorComponent(boolean notifyLisener) {
        this.notifyLisener = notifyLisener;
        createMainComponent();
        updateDecorator();
    }


    /**
     * Replaces the panel's contents with the decorated table and resizes it with the container.
     * For example, a first resize from 0x0 to 400x300 sets the preferred size to 400x290. A later
     * change to 405x300 is ignored because neither side moved more than 10 pixels.
     */
    protected void updateDecorator() {
        this.removeAll();
        add(component);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                int width = e.getComponent().getWidth();
                int height = e.getComponent().getHeight();
                int v1 = Math.abs(old_width - width);
                int v2 = Math.abs(old_height - height);
                // only relayout when the size changed noticeably
                if (v1 > 10 || v2 > 10) {
                    old_width = width;
                    old_height = height;
                    component.setPreferredSize(new Dimension(width, height - 10));
                    revalidate();
                }
            }
        });
    }

    protected abstract void initTable();


    /**
     * Pushes displayEntities into the model. The listener is called only when the notifyLisener
     * flag was set in the constructor and a listener has been registered.
     */
    protected void updateTable() {
        tableModel.setItems(displayEntities);
        tableView.updateColumnSizes();
        tableView.setDropTarget(null);
        if (notifyLisener && listener != null) {
            listener.updateSql();
        }
    }

    protected void createMainComponent() {
        tableView = new TableView<>();
        tableView.setDropTarget(null);
        // Single selection keeps selectedEntity a single item, which the move actions rely on.
        tableView.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tableView.getSelectionModel().addListSelectionListener(this::updateSelect);
        decorator = ToolbarDecorator.createDecorator(tableView, null)
                .setAddAction(action -> add(action))
                .setRemoveAction(action -> remove(action))
                .setMoveUpAction(this::moveUp)
                .setMoveDownAction(this::moveDown);
        component = decorator.createPanel();
    }

    private void updateSelect(ListSelectionEvent event) {
        selectedEntity = tableView.getSelectedObject();
    }

    protected abstract void add(AnActionButton action);

    protected abstract void remove(AnActionButton action);

    /**
     * Uses indexOf, so an equal duplicate earlier in the list is the one moved. With no selection
     * the index is -1 and nothing happens. For example, [A,B,C] with B selected becomes [B,A,C],
     * and B stays selected so repeated clicks keep moving it.
     */
    protected void moveUp(AnActionButton action) {
        int index = displayEntities.indexOf(selectedEntity);
        if (index > 0) {
            int pre = index - 1;
            Collections.swap(displayEntities, index, pre);
            updateTable();
            setSelection(displayEntities.get(pre));
        }
    }

    protected void moveDown(AnActionButton action) {
        int index = displayEntities.indexOf(selectedEntity);
        // Rejects both "not found" (-1) and the last row, which has nothing below it.
        if (index != -1 && index < displayEntities.size() - 1) {
            int next = index + 1;
            Collections.swap(displayEntities, index, next);
            updateTable();
            setSelection(displayEntities.get(next));
        }
    }

    protected void setSelection(T entity) {
        List<T> entities = new ArrayList<>();
        entities.add(entity);
        tableView.setSelection(entities);
    }

    /**
     * Returns the live list itself, so callers' changes show up on the next updateTable.
     */
    public List<T> getDisplayEntities() {
        return displayEntities;
    }

}
