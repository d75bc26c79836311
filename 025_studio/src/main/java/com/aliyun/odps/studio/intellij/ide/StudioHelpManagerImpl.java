/*
 * Routes IDE help requests to web documentation pages. invokeHelp checks the prefix of the help
 * id. Ids with the studio prefix map straight to a page. Run/debug dialog ids go through a static
 * list of handlers keyed by run-configuration type id. Anything else falls back to the platform
 * help manager. getHelpUrl picks one of two base addresses from the internal flag in the general
 * settings and appends a page suffix, which HelpID builds from a numeric id plus '.html'.
 */
package com.aliyun.odps.studio.intellij.ide;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.intellij.script.OdpsRunConfigurationType;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.intellij.help.impl.HelpManagerImpl;
import com.intellij.ide.BrowserUtil;

import java.util.ArrayList;
import java.util.List;

public class StudioHelpManagerImpl extends HelpManagerImpl {
    private static String STUDIO_HELP_PREFIX = "odps-studio:";
    private static String RUN_DEBUG_PREFIX = "reference.dialogs.rundebug.";
    private static String HELP_URL_INTERNAL = "https://help.internal.example/internaldoc/detail/";
    private static String HELP_URL_EXTERNAL = "https://help.docs.example/document_detail/";

    public interface HelpUrlHandler {
        String getHelpUrl(String type);
    }

    /**
     * Static registry shared by every instance. Handlers are tried in insertion order and the
     * first non-null URL wins, so handlers added later rank below the built-in one.
     */
    private static List<HelpUrlHandler> handlers = new ArrayList<>();

    static {
        // Built-in handler that answers only for the script run-configuration type id and returns
        // null for any other type, so the loop moves on to the next handler.
        handlers.add((type) -> {
            if (type.equals(OdpsRunConfigurationType.getInstance().getId())) {
                return getHelpUrl(HelpID.SCRIPT_RUN_CONFIG.getResourceId());
            }
            return null;
        });
    }

    @Override
    public void invokeHelp(String id) {
        // Example: the id 'odps-studio:50900.html' loses its prefix, and the page for the suffix
        // '50900.html' opens. HelpID.getHelpId produces ids in exactly this form.
        if ((id != null) && (id.startsWith(STUDIO_HELP_PREFIX))) {
            String url = getHelpUrl(id.substring(STUDIO_HELP_PREFIX.length()));
            BrowserUtil.browse(url);
            return;
        }

        // For run/debug dialog ids, the rest after the prefix is the run configuration type id. If
        // no handler claims it, control drops through to the platform help below.
        if ((id != null) && (id.startsWith(RUN_DEBUG_PREFIX))) {
            String type = id.substring(RUN_DEBUG_PREFIX.length());
            StudioManager.getInstance().getStudioLogger().info(StudioHelpManagerImpl.class, "type=" + type);
            StudioManager.getInstance().getStudioLogger().info(StudioHelpManagerImpl.class, "size=" + handlers.size());
            for (HelpUrlHandler handler : handlers) {
                String helpUrl = handler.getHelpUrl(type);
                if (helpUrl != null) {
                    StudioManager.getInstance().getStudioLogger().info(StudioHelpManagerImpl.class, "helpUrl=" + helpUrl);
                    BrowserUtil.browse(helpUrl);
                    return;
                }
            }
        }
        super.invokeHelp(id);
    }

    /**
     * The internal flag is read from the settings on each call rather than cached.
     */
    public static String getHelpUrl(String urlSuffix) {
        boolean internal = StudioSettingsManager.getInstance()
                .getStudioSettings()
                .generalSettings.isInternal();
        return internal ? HELP_URL_INTERNAL + urlSuffix :
                HELP_URL_EXTERNAL + urlSuffix;
    }

    /**
     * Several constants share a page id (ADD_RESOURCE and CREATE_FUNCTION, SUBMIT_SCRIPT and
     * SCRIPT_RUN_CONFIG), so each pair opens the same page.
     */
    public enum HelpID {
        BRIEF_INTRODUCE("50889"), ODPS_PROJECT_CONFIG("50855"),
        VIEW_PROJECT_ENTITY("50895"),
        CREATE_SCRIPT_FILE("50899"), ADD_RESOURCE("50904"), CREATE_FUNCTION("50904"), SUBMIT_SCRIPT("50900"),
        DATA_TRANSFER("50896"), IMPORT_BASE_NODE("50913"), SYNC_BASE_NODE("50914"),
        SCRIPT_RUN_CONFIG("50900"), JAVA_RUN_CONFIG("50902"), PYTHON_RUN_CONFIG("50907"),
        JOB_DETAIL("50910"),
        REMOTE_DEBUG_RUN_CONFIG("50911");

        private String id;

        HelpID(String id) {
            this.id = id;
        }

        /**
         * Prefixed form that invokeHelp recognises; for example, '50889' becomes
         * 'odps-studio:50889.html'.
         */
        public String getHelpId() {
            return STUDIO_HELP_PREFIX + id + ".html";
        }

        /**
         * Bare page suffix passed to getHelpUrl, without the studio prefix.
         */
        public String getResourceId() {
            return id + ".html";
        }
    }

    /**
     * Appends to the shared static list without synchronization; the new handler is consulted
     * after all handlers already registered.
     */
    public static void addHelpUrlHandler(HelpUrlHandler handler) {
        handlers.add(handler);
    }
}
