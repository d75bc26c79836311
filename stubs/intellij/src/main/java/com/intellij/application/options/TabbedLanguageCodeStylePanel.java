// Stand-in for the IntelliJ Platform 183 class com.intellij.application.options.TabbedLanguageCodeStylePanel (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.application.options;

import com.intellij.application.options.codeStyle.OptionTableWithPreviewPanel;
import com.intellij.lang.Language;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings.IndentOptions;
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider;
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider.SettingsType;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * A language's code style page as tabs: the tabs a subclass adds, then the standard ones (spaces,
 * wrapping, blank lines, indents) filled by the language's LanguageCodeStyleSettingsProvider.
 */
public abstract class TabbedLanguageCodeStylePanel extends CodeStyleAbstractPanel {
    private final List<CodeStyleAbstractPanel> tabs = new ArrayList<>();
    private JTabbedPane tabbedPane;

    protected TabbedLanguageCodeStylePanel(Language language, CodeStyleSettings currentSettings,
                                           CodeStyleSettings settings) {
        super(language, currentSettings, settings);
    }

    protected void initTabs(CodeStyleSettings settings) {
        LanguageCodeStyleSettingsProvider provider = LanguageCodeStyleSettingsProvider.forLanguage(getDefaultLanguage());
        if (provider == null) {
            return;
        }
        // This stub adds Tabs and Indents after Spaces, Wrapping and Braces and Blank Lines, while
        // IntelliJ's initTabs adds the indent tab before the other three.
        addTab(new StandardTab(settings, provider, SettingsType.SPACING_SETTINGS, "Spaces"));
        addTab(new StandardTab(settings, provider, SettingsType.WRAPPING_AND_BRACES_SETTINGS, "Wrapping and Braces"));
        addTab(new StandardTab(settings, provider, SettingsType.BLANK_LINES_SETTINGS, "Blank Lines"));
        IndentOptionsEditor editor = provider.getIndentOptionsEditor();
        if (editor != null) {
            addTab(new IndentTab(settings, editor));
        }
    }

    protected void addTab(CodeStyleAbstractPanel tab) {
        tabs.add(tab);
    }

    @Override
    public JComponent getPanel() {
        if (tabbedPane == null) {
            tabbedPane = new JTabbedPane();
            initTabs(getSettings());
            for (CodeStyleAbstractPanel tab : tabs) {
                tabbedPane.addTab(tab.getTabTitle(), tab.getPanel());
            }
        }
        return tabbedPane;
    }

    @Override
    public void apply(CodeStyleSettings settings) {
        for (CodeStyleAbstractPanel tab : tabs) {
            tab.apply(settings);
        }
    }

    @Override
    public boolean isModified(CodeStyleSettings settings) {
        for (CodeStyleAbstractPanel tab : tabs) {
            if (tab.isModified(settings)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void reset(CodeStyleSettings settings) {
        for (CodeStyleAbstractPanel tab : tabs) {
            tab.reset(settings);
        }
    }

    @Override
    protected String getPreviewText() {
        return null;
    }

    private class StandardTab extends OptionTableWithPreviewPanel {
        private final LanguageCodeStyleSettingsProvider provider;
        private final SettingsType type;
        private final String title;

        StandardTab(CodeStyleSettings settings, LanguageCodeStyleSettingsProvider provider, SettingsType type,
                    String title) {
            super(settings);
            this.provider = provider;
            this.type = type;
            this.title = title;
            init();
        }

        @Override
        protected void initTables() {
            provider.customizeSettings(this, type);
        }

        @Override
        public SettingsType getSettingsType() {
            return type;
        }

        @Override
        protected String getPreviewText() {
            return provider.getCodeSample(type);
        }

        @Override
        protected String getTabTitle() {
            return title;
        }

        @Override
        public Language getDefaultLanguage() {
            return TabbedLanguageCodeStylePanel.this.getDefaultLanguage();
        }
    }

    private class IndentTab extends CodeStyleAbstractPanel {
        private final IndentOptionsEditor editor;

        IndentTab(CodeStyleSettings settings, IndentOptionsEditor editor) {
            super(settings);
            this.editor = editor;
        }

        private IndentOptions options(CodeStyleSettings settings) {
            return settings.getCommonSettings(TabbedLanguageCodeStylePanel.this.getDefaultLanguage()).getIndentOptions();
        }

        @Override
        public JComponent getPanel() {
            return editor.createPanel();
        }

        @Override
        public void apply(CodeStyleSettings settings) {
            editor.apply(options(settings));
        }

        @Override
        public boolean isModified(CodeStyleSettings settings) {
            return editor.isModified(options(settings));
        }

        @Override
        public void reset(CodeStyleSettings settings) {
            editor.reset(options(settings));
        }

        @Override
        protected String getPreviewText() {
            return null;
        }

        @Override
        protected String getTabTitle() {
            return "Tabs and Indents";
        }
    }
}
