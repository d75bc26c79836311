/*
 * Collects an external table's STORED BY handler, LOCATION and USING text in three fields above a
 * serde property panel. One shared DocumentListener on the three fields calls the listener's
 * updateSql on every insert, removal or attribute change. The property panel gets the same
 * listener, so any edit leads the builder to read the getters again and rebuild the DDL. reset
 * clears the fields and the panel; clearing a field that holds text fires the document listener as
 * well.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder.tab;

import com.aliyun.odps.studio.intellij.ddlbuilder.DdlChangeListener;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.PropEntity;
import com.aliyun.odps.studio.intellij.ddlbuilder.panel.EditExternalPropPanel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Tab for the storage of an external table: its storage handler (STORED BY), location, the jars
 * it uses (USING), and its serde properties. Every edit asks the listener to rebuild the DDL.
 */
public class ExternalTab extends JPanel {

    /**
     * May be null; changed then does nothing.
     */
    private final DdlChangeListener listener;

    private final JTextField storageInput = new JTextField();
    private final JTextField locationInput = new JTextField();
    private final JTextField usingInput = new JTextField();
    private final EditExternalPropPanel propPanel = new EditExternalPropPanel();

    public ExternalTab(DdlChangeListener listener) {
        super(new BorderLayout());
        this.listener = listener;
        propPanel.setListener(listener);

        // Three rows, each a label next to its field.
        JPanel fields = new JPanel(new GridLayout(3, 2));
        fields.add(new JLabel("Stored by"));
        fields.add(storageInput);
        fields.add(new JLabel("Location"));
        fields.add(locationInput);
        fields.add(new JLabel("Using"));
        fields.add(usingInput);
        // One listener instance serves all three fields, since any kind of edit needs the same
        // rebuild.
        DocumentListener update = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                changed();
            }
        };
        storageInput.getDocument().addDocumentListener(update);
        locationInput.getDocument().addDocumentListener(update);
        usingInput.getDocument().addDocumentListener(update);

        add(fields, BorderLayout.NORTH);
        add(propPanel, BorderLayout.CENTER);
    }

    private void changed() {
        if (listener != null) {
            listener.updateSql();
        }
    }

    public String getStorageText() {
        return storageInput.getText();
    }

    public String getLocationText() {
        return locationInput.getText();
    }

    public String getUsingText() {
        return usingInput.getText();
    }

    /**
     * The serde properties.
     */
    public List<PropEntity> getColumnEntities() {
        // Despite its name, this returns the property panel's entries, not column entities.
        return propPanel.getDisplayEntities();
    }

    public void reset() {
        storageInput.setText("");
        locationInput.setText("");
        usingInput.setText("");
        propPanel.reset();
    }
}
