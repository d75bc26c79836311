/*
 * Builds a table-cell panel that shows the cell text in a full-size label and, when the cell has
 * annotation text, a small bevelled badge over its right edge. Both labels sit in a JLayeredPane,
 * which has no layout manager, so each is placed by explicit bounds. The badge's font and box are
 * sized from the cell's width and height. Colour changes on the panel are passed on to the text
 * label, so the whole cell can be coloured through the panel.
 */
package com.aliyun.odps.studio.component.ui;

import com.aliyun.odps.utils.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

@SuppressWarnings("unused")
public class AnnotationCellWidget extends JPanel {
    private JLabel label;
    private JLabel annotationLabel;

    public AnnotationCellWidget(TableAnnotationCell cell, int width, int height) {
        setLayout(new BorderLayout());
        setToolTipText(cell.getCellTips());
        JLayeredPane layeredPane = new JLayeredPane();

        label = new JLabel();
        if (null != cell.getCellText()) {
            label.setText(cell.getCellText());
        }
        label.setOpaque(true);
        label.setBounds(0, 0, width, height);
        label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        layeredPane.add(label, 1);

        if (!StringUtils.isEmpty(cell.getAnnotationText())) {
            annotationLabel = new JLabel();
            annotationLabel.setText(cell.getAnnotationText());
            annotationLabel.setBackground(cell.getAnnotationBackgroundColor());
            annotationLabel.setForeground(cell.getAnnotationForegroundColor());
            annotationLabel.setOpaque(true);
            annotationLabel.setHorizontalAlignment(SwingConstants.CENTER);
            adjustAnnotationLabel(height, width);
            // Within one layer a lower position paints on top, so the badge at position 0 is drawn
            // over the text label at position 1.
            layeredPane.add(annotationLabel, 0);
        }
        add(layeredPane);
    }

    @Override
    public void setBackground(Color bkColor) {
        // The null check is needed because the JPanel constructor may set colours while installing
        // its look-and-feel, before label is assigned.
        if (null != label) {
            label.setBackground(bkColor);
        }
        super.setBackground(bkColor);
    }

    @Override
    public void setForeground(Color fgColor) {
        if (null != label) {
            label.setForeground(fgColor);
        }
        super.setForeground(fgColor);
    }

    /**
     * Scales the font so its line height becomes height - 4. The box is then sized from the width
     * of 'c': text shorter than 8 characters gets length + 2 cells, and longer text gets a fixed
     * 10. Example: height 20 and line height 15 at size 12 give a ratio of 16/15 and a size of
     * 12.8. "PK" with a 7 px 'c' is 4 × 7 = 28 px wide, so in a 100 px cell the badge starts at x
     * 72, is 27 px wide and is 17 px tall at y 1.
     */
    private void adjustAnnotationLabel(int height, int width) {
        int stringHeight = annotationLabel.getFontMetrics(annotationLabel.getFont()).getHeight();
        float ratio = (float) (height - 4) / stringHeight;
        float newFontSize = annotationLabel.getFont().getSize() * ratio;
        annotationLabel.setFont(annotationLabel.getFont().deriveFont(newFontSize));

        int labelLength = annotationLabel.getText().length() < 8 ? annotationLabel.getText().length() + 2 : 10;
        int labelWidth = annotationLabel.getFontMetrics(annotationLabel.getFont()).charWidth('c') * labelLength;
        int startX = (width - labelWidth) > 0 ? (width - labelWidth) : 0;
        int aWidth = width > labelWidth - 1 ? labelWidth - 1 : width;
        annotationLabel.setBounds(startX, 1, aWidth, height - 3);
        annotationLabel.setBorder(BorderFactory.createRaisedBevelBorder());
    }

    public void setIcon(Icon icon) {
        // A null icon is ignored, so this cannot clear an icon that is already set.
        if (null != icon) {
            label.setIcon(icon);
        }
    }

    @Override
    public String toString() {
        // Gives an empty string, not null, when the cell text was null, because the label is
        // created empty and left untouched.
        return label.getText();
    }
}
