package com.aliyun.odps.studio.component.model;

/**
 * A table cell that shows a text and keeps the value behind it, which TextValueRenderer puts in the
 * tooltip.
 */
public class TextAndValue {
    /**
     * Both fields are final, so a cell keeps its text and value once built.
     */
    private final String text;
    private final Object value;

    public TextAndValue(String text) {
        // The value is null here, so the tooltip shows nothing extra.
        this(text, null);
    }

    public TextAndValue(String text, Object value) {
        this.text = text;
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // The text, not the value, so renderers and sorters that call toString show the text.
        return text;
    }
}
