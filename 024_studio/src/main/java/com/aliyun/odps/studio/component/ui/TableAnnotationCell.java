/*
 * Holds, for one table cell, the display text, the tooltip text and an annotation with its own
 * background and foreground colors; all values are set in the constructor and only read
 * afterwards.
 */
package com.aliyun.odps.studio.component.ui;

import java.awt.Color;

public class TableAnnotationCell {

    private String cellText;
    private String cellTips;
    private String annotationText;
    private Color annotationBackgroundColor;
    private Color annotationForegroundColor;

    public TableAnnotationCell(String cellText, String cellTips, String annotationText, Color aBackgroundColor, Color aForegroundColor) {
        this.cellText = cellText;
        this.cellTips = cellTips;
        this.annotationText = annotationText;
        this.annotationBackgroundColor = aBackgroundColor;
        this.annotationForegroundColor = aForegroundColor;
    }

    public String getCellText() {
        return cellText;
    }

    public String getCellTips() {
        return cellTips;
    }

    public String getAnnotationText() {
        return annotationText;
    }

    public Color getAnnotationBackgroundColor() {
        return annotationBackgroundColor;
    }

    public Color getAnnotationForegroundColor() {
        return annotationForegroundColor;
    }

    /**
     * Returns the cell text only, so a renderer that shows toString displays it without the
     * annotation.
     */
    @Override
    public String toString() {
        return cellText;
    }
}
