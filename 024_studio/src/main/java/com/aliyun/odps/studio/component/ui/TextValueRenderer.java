/*
 * Renders TextAndValue cells by their text while keeping the underlying value as the renderer's
 * value and its tooltip; other values render as usual.
 */
package com.aliyun.odps.studio.component.ui;

import com.aliyun.odps.studio.component.model.TextAndValue;

import javax.swing.table.DefaultTableCellRenderer;

public class TextValueRenderer extends DefaultTableCellRenderer {

    @Override
    protected void setValue(Object value) {
        if (value instanceof TextAndValue) {
            TextAndValue textAndValue = (TextAndValue)value;
            if (textAndValue.getValue() != null) {
                super.setValue(textAndValue.getValue());
                // Called after super.setValue so that the label text replaces the text derived
                // from the value.
                setText(textAndValue.getText());
                setToolTipText(textAndValue.getValue().toString());
            } else {
                // Without a value, the text itself is rendered.
                super.setValue(textAndValue.getText());
            }
        } else {
            super.setValue(value);
        }
    }
}
