package com.aliyun.odps.studio.intellij.job.ui.list;

import com.intellij.openapi.ui.ex.MultiLineLabel;

/**
 * The multi-line labels of the time range slider: its tick labels and the chosen start and end.
 */
class MyMultiLineLabel extends MultiLineLabel {
    MyMultiLineLabel(String text) {
        // The text may span several lines, separated by line breaks.
        super(text);
    }
}
