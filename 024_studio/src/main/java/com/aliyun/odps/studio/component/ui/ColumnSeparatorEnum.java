/*
 * Lists the column separator characters that can be chosen, each carrying its char.
 */
package com.aliyun.odps.studio.component.ui;

/**
 * 分割符
 */
public enum ColumnSeparatorEnum {
    /**
     * 逗号
     */
    Comma(','),
    /**
     * 空格
     */
    Space(' '),
    /**
     * tab
     */
    Tab('\t');

    private Character separator;

    ColumnSeparatorEnum(char separator) {
        this.separator = separator;
    }

    public char getSeparator() {
        return separator;
    }

    /**
     * Shows the name with a readable separator, e.g. "Comma(',')". A tab is written as a backslash
     * followed by t, so it stays visible in the text.
     */
    @Override
    public String toString() {
        String s;
        if (this.separator == '\t') {
            s = "\\t";
        } else {
            s = String.valueOf(this.separator);
        }
        return this.name() + "('" + s + "')";
    }
}
