// Stand-in for the IntelliJ Platform 183 class com.intellij.application.options.codeStyle.OptionTableWithPreviewPanel (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.application.options.codeStyle;

import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsCustomizable;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider;

import java.awt.BorderLayout;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

/**
 * A tab of options, grouped under their headings (a check box for a boolean field, a choice of names for
 * an int field), beside the preview text. Each option reads and writes a field of the language's common
 * settings or of a custom settings class.
 */
public abstract class OptionTableWithPreviewPanel extends CodeStyleAbstractPanel
        implements CodeStyleSettingsCustomizable {
    private final List<Option> options = new ArrayList<>();
    private JComponent panel;

    private class Option {
        final Class<? extends CustomCodeStyleSettings> settingsClass;
        final Field field;
        final String title;
        final String group;
        final String[] names;
        final int[] values;
        JComponent control;

        Option(Class<? extends CustomCodeStyleSettings> settingsClass, String fieldName, String title, String group,
               String[] names, int[] values) {
            this.settingsClass = settingsClass;
            try {
                field = (settingsClass == null ? CommonCodeStyleSettings.class : settingsClass).getField(fieldName);
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException("No option field " + fieldName, e);
            }
            this.title = title;
            this.group = group;
            this.names = names;
            this.values = values;
        }

        Object target(CodeStyleSettings settings) {
            return settingsClass == null ? settings.getCommonSettings(getDefaultLanguage())
                    : settings.getCustomSettings(settingsClass);
        }

        JComponent createControl() {
            if (names != null) {
                control = new JComboBox<>(names);
            } else if (field.getType() == int.class) {
                control = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
            } else {
                control = new JCheckBox(title);
            }
            return control;
        }

        Object shown() {
            if (control instanceof JCheckBox) {
                return ((JCheckBox) control).isSelected();
            }
            if (control instanceof JSpinner) {
                return ((JSpinner) control).getValue();
            }
            int index = ((JComboBox<?>) control).getSelectedIndex();
            return index < 0 ? null : values[index];
        }

        void show(Object value) {
            if (control instanceof JCheckBox) {
                ((JCheckBox) control).setSelected((Boolean) value);
            } else if (control instanceof JSpinner) {
                ((JSpinner) control).setValue(value);
            } else {
                int index = -1;
                for (int i = 0; i < values.length; i++) {
                    if (values[i] == (Integer) value) {
                        index = i;
                    }
                }
                ((JComboBox<?>) control).setSelectedIndex(index);
            }
        }

        Object get(CodeStyleSettings settings) throws IllegalAccessException {
            return field.get(target(settings));
        }

        void set(CodeStyleSettings settings, Object value) throws IllegalAccessException {
            field.set(target(settings), value);
        }
    }

    public OptionTableWithPreviewPanel(CodeStyleSettings settings) {
        super(settings);
    }

    protected abstract void initTables();

    public abstract LanguageCodeStyleSettingsProvider.SettingsType getSettingsType();

    /** Collects the options (initTables) and lays them out beside the preview. */
    protected void init() {
        initTables();
        Map<String, JPanel> groups = new LinkedHashMap<>();
        JPanel list = new JPanel();
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        for (Option option : options) {
            option.createControl();
            JPanel group = groups.computeIfAbsent(option.group == null ? "" : option.group, name -> {
                JPanel box = new JPanel();
                box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
                if (!name.isEmpty()) {
                    box.setBorder(BorderFactory.createTitledBorder(name));
                }
                list.add(box);
                return box;
            });
            if (!(option.control instanceof JCheckBox)) {
                JPanel row = new JPanel(new BorderLayout());
                row.add(new JLabel(option.title), BorderLayout.WEST);
                row.add(option.control, BorderLayout.EAST);
                group.add(row);
            } else {
                group.add(option.control);
            }
        }
        // The sample text is shown as given and is never redrawn, while IntelliJ's panel shows it
        // in an editor, reformatted with the options as they are edited.
        JTextArea preview = new JTextArea(getPreviewText());
        preview.setEditable(false);
        panel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), new JScrollPane(preview));
        reset(getSettings());
    }

    @Override
    public void showStandardOptions(String... optionNames) {
        for (String name : optionNames) {
            // Each option here takes its field name as its title and has no group, and a name with
            // no field on CommonCodeStyleSettings throws. IntelliJ's panel instead uses the title
            // and group from its own list of standard options and skips names that are not on that
            // list.
            options.add(new Option(null, name, name, null, null, null));
        }
    }

    @Override
    public void showCustomOption(Class<? extends CustomCodeStyleSettings> settingsClass, String fieldName,
                                 String title, String groupName, Object... choices) {
        String[] names = choices.length > 1 ? (String[]) choices[0] : null;
        int[] values = choices.length > 1 ? (int[]) choices[1] : null;
        options.add(new Option(settingsClass, fieldName, title, groupName, names, values));
    }

    @Override
    public JComponent getPanel() {
        return panel;
    }

    @Override
    public void apply(CodeStyleSettings settings) {
        try {
            for (Option option : options) {
                Object value = option.shown();
                if (value != null) {
                    option.set(settings, value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean isModified(CodeStyleSettings settings) {
        try {
            for (Option option : options) {
                Object value = option.shown();
                if (value != null && !value.equals(option.get(settings))) {
                    return true;
                }
            }
            return false;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void reset(CodeStyleSettings settings) {
        try {
            for (Option option : options) {
                if (option.control != null) {
                    option.show(option.get(settings));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
