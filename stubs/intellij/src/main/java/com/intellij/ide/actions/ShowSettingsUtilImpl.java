// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.actions.ShowSettingsUtilImpl (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.actions;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableProvider;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import org.jdom.Element;

import java.awt.GraphicsEnvironment;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * The host's settings dialog over the settings pages of plugin.xml (applicationConfigurable, created
 * through their provider or instance class): the page found by id or display name is shown, reset from
 * its settings, and applied when the dialog is confirmed.
 */
public class ShowSettingsUtilImpl extends ShowSettingsUtil {
    private static final Key<List<Element>> PAGES = Key.create("settings.pages");

    /** The application's settings pages. */
    private static synchronized List<Element> pages() {
        List<Element> pages = ApplicationManager.getApplication().getUserData(PAGES);
        if (pages == null) {
            pages = new CopyOnWriteArrayList<>();
            ApplicationManager.getApplication().putUserData(PAGES, pages);
        }
        return pages;
    }

    public static void addConfigurable(Element page) {
        pages().add(page);
    }

    /** The page whose id or display name is given, or null. */
    public static Configurable findConfigurable(String idOrName) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (Element page : pages()) {
            // the display name given, or the one its key names in its resource bundle
            String name = page.getAttributeValue("key") == null ? page.getAttributeValue("displayName")
                    : ResourceBundle.getBundle(page.getAttributeValue("bundle"), Locale.getDefault(), loader)
                            .getString(page.getAttributeValue("key"));
            if (idOrName.equals(page.getAttributeValue("id")) || idOrName.equals(name)) {
                try {
                    String provider = page.getAttributeValue("provider");
                    if (provider != null) {
                        return ((ConfigurableProvider) loader.loadClass(provider).getDeclaredConstructor().newInstance())
                                .createConfigurable();
                    }
                    return (Configurable) loader.loadClass(page.getAttributeValue("instance"))
                            .getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create settings page " + idOrName, e);
                }
            }
        }
        return null;
    }

    /**
     * The project and filter are ignored and only this one page is shown; the platform opens the
     * whole settings dialog with that page selected and the filter applied.
     */
    public static void showSettingsDialog(Project project, String idToSelect, String filter) {
        Configurable configurable = findConfigurable(idToSelect);
        if (configurable == null) {
            Logger.getInstance(ShowSettingsUtilImpl.class).warn("No settings page " + idToSelect);
            return;
        }
        JComponent component = configurable.createComponent();
        configurable.reset();
        try {
            if (!GraphicsEnvironment.isHeadless() && JOptionPane.showConfirmDialog(null, component,
                    configurable.getDisplayName(), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION
                    && configurable.isModified()) {
                configurable.apply();
            }
        } catch (ConfigurationException e) {
            JOptionPane.showMessageDialog(null, e.getMessage(), configurable.getDisplayName(), JOptionPane.ERROR_MESSAGE);
        } finally {
            configurable.disposeUIResources();
        }
    }

    @Override
    public void showSettingsDialog(Project project, String nameToSelect) {
        showSettingsDialog(project, nameToSelect, "");
    }
}
