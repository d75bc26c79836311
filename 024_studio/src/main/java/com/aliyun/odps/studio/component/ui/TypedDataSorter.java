/*
 * Sorts a DefaultTableModel with one comparator shared by all columns, which receives the raw cell
 * objects rather than their strings.
 */
package com.aliyun.odps.studio.component.ui;

import java.util.Comparator;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

public class TypedDataSorter extends TableRowSorter<DefaultTableModel> {

    private Comparator comparator = new Comparator<Object>(){

        @Override
        public int compare(Object o1, Object o2) {
            // Annotation cells sort before everything else, and two annotation cells compare
            // equal; e.g. compare(annotation, 5) is -1 and compare(5, annotation) is 1.
            if (o1 instanceof TableAnnotationCell ||
                    o2 instanceof TableAnnotationCell) {
                if (o1 instanceof TableAnnotationCell) {
                    if (o2 instanceof TableAnnotationCell)
                        return 0;
                    else
                        return -1;
                } else {
                    return 1;
                }
            }

            if (o1 instanceof Comparable && o2 instanceof Comparable) {
                return ((Comparable)o1).compareTo(o2);
            }

            // Reached when at least one value is not Comparable; such pairs are ordered by their
            // toString text.
            return o1.toString().compareTo(o2.toString());
        }
    };

    public TypedDataSorter(DefaultTableModel tableModel) {
        super(tableModel);
    }

    @Override
    public Comparator<?> getComparator(int column) {
        return comparator;
    }

    @Override
    protected boolean useToString(int column) {
        return false;
    }
}
