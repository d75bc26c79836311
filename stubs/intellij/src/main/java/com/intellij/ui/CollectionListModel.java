// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.CollectionListModel (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A list model over a list of items.
 */
public class CollectionListModel<T> extends AbstractListModel<T> {
    private final List<T> items;

    public CollectionListModel(Collection<? extends T> items) {
        this.items = new ArrayList<>(items);
    }

    public CollectionListModel() {
        this.items = new ArrayList<>();
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public T getElementAt(int index) {
        return items.get(index);
    }

    /** The index of an item in the model, or -1. */
    public int getElementIndex(T item) {
        return items.indexOf(item);
    }

    /** Replaces the item at the index. */
    public void setElementAt(T item, int index) {
        items.set(index, item);
        fireContentsChanged(this, index, index);
    }

    public void add(T item) {
        items.add(item);
        fireIntervalAdded(this, items.size() - 1, items.size() - 1);
    }

    public void remove(T item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            fireIntervalRemoved(this, index, index);
        }
    }

    public void removeAll() {
        int size = items.size();
        items.clear();
        if (size > 0) {
            fireIntervalRemoved(this, 0, size - 1);
        }
    }

    public void replaceAll(List<? extends T> elements) {
        removeAll();
        items.addAll(elements);
        if (!items.isEmpty()) {
            fireIntervalAdded(this, 0, items.size() - 1);
        }
    }

    public List<T> getItems() {
        return new ArrayList<>(items);
    }
}
