// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.HyperlinkLabel (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A text that acts as a link: a click tells its hyperlink listeners.
 */
public class HyperlinkLabel extends JPanel {
    private final JLabel label = new JLabel();
    private final List<HyperlinkListener> listeners = new CopyOnWriteArrayList<>();

    public HyperlinkLabel() {
        this("");
    }

    public HyperlinkLabel(String text) {
        // The link color is fixed to Color.BLUE here.
        this(text, Color.BLUE, null, Color.BLUE);
    }

    /**
     * The background and effect colors are ignored, so the text is drawn without the underline
     * IntelliJ's link shows.
     */
    public HyperlinkLabel(String text, Color textForegroundColor, Color textBackgroundColor,
                          Color textEffectColor) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        setOpaque(false);
        label.setForeground(textForegroundColor);
        setHyperlinkText(text);
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (isEnabled()) {
                    fireHyperlinkEvent();
                }
            }
        });
        add(label);
    }

    public void setHyperlinkText(String text) {
        label.setText(text);
    }

    public String getText() {
        return label.getText();
    }

    @Override
    public void setToolTipText(String text) {
        label.setToolTipText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        label.setEnabled(enabled);
    }

    public void addHyperlinkListener(HyperlinkListener listener) {
        listeners.add(listener);
    }

    /** Tells the listeners that the link was followed. */
    public void fireHyperlinkEvent() {
        HyperlinkEvent event = new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null, getText());
        for (HyperlinkListener listener : listeners) {
            listener.hyperlinkUpdate(event);
        }
    }
}
