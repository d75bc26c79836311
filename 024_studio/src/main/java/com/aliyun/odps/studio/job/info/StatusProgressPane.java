/*
 * Stacks a label over a progress bar with the range 0 to 100 using OverlayLayout, so text can be
 * drawn over the bar. Callers set the text, colour, font and value separately, and nothing ties
 * the label text to the bar value.
 */
package com.aliyun.odps.studio.job.info;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.OverlayLayout;

/**
 * A progress bar with a text label drawn over it, e.g. "42%" over a bar filled to 42.
 */
@SuppressWarnings("serial")
public class StatusProgressPane extends JPanel {
    private final JLabel label = new JLabel();
    private final JProgressBar progressBar = new JProgressBar(0, 100);

    public StatusProgressPane() {
        // OverlayLayout puts both children in the same space, and the label, added first at index
        // 0, is painted above the bar.
        setLayout(new OverlayLayout(this));
        // Centre alignment on both axes for both children gives them the same centre point.
        label.setAlignmentX(0.5f);
        label.setAlignmentY(0.5f);
        progressBar.setAlignmentX(0.5f);
        progressBar.setAlignmentY(0.5f);
        add(label);
        add(progressBar);
    }

    public void setLabelText(String text) {
        label.setText(text);
    }

    /**
     * The bar's default range model clamps values outside 0 to 100 into that range.
     */
    public void setProgress(int progress) {
        progressBar.setValue(progress);
    }

    public void setLabelForeground(Color color) {
        label.setForeground(color);
    }

    public Font getLabelFont() {
        return label.getFont();
    }

    public void setLabelFont(Font font) {
        label.setFont(font);
    }
}
