/*
 * Finds, announces and installs newer builds of the plugin, reading the newest version either from
 * a mirror repository XML or from the IDE's plugin repository, depending on
 * Environment.isUpdateMirrorAvailable(). checkLatestVersion, updateToLatestVersion and
 * notifyIfNewVersionAvailable each run in an IDE background task and choose the source the same
 * way; on the mirror path the parsed StudioVersionInfo is wrapped in a PluginNode by
 * createPluginNode. checkForUpdate starts a repeating timer that stamps the check time and calls
 * notifyIfNewVersionAvailable, whose notification can start install or open settings. install
 * downloads through PluginDownloader and, when preparation does not succeed, posts a notice that
 * opens the IDE log.
 */
package com.aliyun.odps.studio.intellij.version;

import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.intellij.StudioMain;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.option.UpdaterSettings;
import com.intellij.ide.actions.ShowFilePathAction;
import com.intellij.ide.actions.ShowSettingsUtilImpl;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.ide.plugins.PluginManagerMain;
import com.intellij.ide.plugins.PluginNode;
import com.intellij.ide.plugins.RepositoryHelper;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.updateSettings.impl.PluginDownloader;
import com.intellij.openapi.updateSettings.impl.UpdateChecker;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.VersionComparatorUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StudioVersionChecker implements StudioSettingsManager.VersionCheckHelper {
    private static final Logger LOG = Logger.getInstance(StudioVersionChecker.class);

    /**
     * Key under which the application-level PropertiesComponent stores the epoch-millisecond time
     * of the last automatic check.
     */
    private static final String LAST_CHECKED_TIME_FOR_UPDATES = "odps.studio.lastUpdateCheckTimestamp";
    private static final String ACTION_INSTALL = "install";
    private static final String ACTION_SETTINGS = "settings";
    /**
     * Matches a change-note heading such as "Changes in Version 2.1.0" and captures the version
     * text, here "2.1.0".
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("Changes\\s+in\\s+Version\\s+([\\d|\\.]+)");
    /**
     * Captures the text after an opening <li> up to the line end; the lookbehind rejects the match
     * when the line ends in </li>, so "<li> Faster load" yields "Faster load" while "<li>Fix</li>"
     * yields nothing.
     */
    private static final Pattern CHANGE_NOTE_PATTERN = Pattern.compile("<li>\\s*(.+)(?<!</li>)$");

    /**
     * Set by checkForUpdate and then used as its guard against starting a second timer; volatile
     * so a call on another thread sees the assignment.
     */
    private volatile Timer updateTimer;

    @Override
    public void checkLatestVersion(AsyncFinishListener<String> listener) {
        ProgressManager.getInstance().run(
                new Task.Backgroundable(null, StudioBundle.msg("StudioUpdate.task" +
                        ".checkVersion"), true) {

                    @Override
                    public void run(@NotNull ProgressIndicator indicator) {
                        // The mirror, when available, is the only source used; the IDE repository
                        // is consulted only otherwise, never both in one run.
                        if (Environment.isUpdateMirrorAvailable()) {
                            StudioVersionInfo versionInfo = getVersionFromMirror();
                            if (versionInfo != null) {
                                listener.taskFinished(versionInfo.getVersion());
                            }
                        } else {
                            IdeaPluginDescriptor ipd = getVersionFromIntelliJ();
                            if (ipd != null) {
                                listener.taskFinished(ipd.getVersion());
                            }
                        }
                    }
                });
    }

    @Override
    public void updateToLatestVersion() {
        ProgressManager.getInstance().run(
                new Task.Backgroundable(null, StudioBundle.msg("StudioUpdate.task" +
                        ".downloading"), true) {

                    @Override
                    public void run(@NotNull ProgressIndicator indicator) {
                        if (Environment.isUpdateMirrorAvailable()) {
                            StudioVersionInfo versionInfo = getVersionFromMirror();
                            // The mirror build is also taken when the running version is
                            // "UNKNOWN", since no comparison is possible; for example mirror "2.1"
                            // against running "2.0" compares above 0 and installs, while equal
                            // versions do nothing.
                            if (versionInfo != null &&
                                    (StudioMain.VERSION.equals("UNKNOWN") ||
                                            VersionComparatorUtil.compare(versionInfo.getVersion(),
                                                    StudioMain.VERSION) > 0)) {
                                PluginNode pluginNode = createPluginNode(versionInfo.getDownloadUrl(),
                                        versionInfo.getVersion(),
                                        versionInfo.getChangeNotes());
                                // The mirror path passes a fixed host to the downloader, whereas
                                // the IDE repository path passes null.
                                install(pluginNode, indicator, "odps.example");
                            }
                        } else {
                            IdeaPluginDescriptor ipd = getVersionFromIntelliJ();
                            // The IDE repository path has no "UNKNOWN" exception, so it installs
                            // only when the comparison is strictly greater than 0.
                            if (ipd != null && VersionComparatorUtil.compare(ipd.getVersion(), StudioMain.VERSION) > 0) {
                                install(ipd, indicator, null);
                            }
                        }
                    }
                });
    }

    /**
     * Starts the periodic automatic check at most once per instance, and only if auto-check is
     * enabled at the time of this call; a call while it is disabled starts nothing, and a later
     * call can still start it.
     */
    public void checkForUpdate(@NotNull Project project) {
        UpdaterSettings updaterSettings = StudioSettingsManager.getInstance().getStudioSettings().updaterSettings;
        if (!updaterSettings.enableAutoCheck || updateTimer != null) { // already started
            return;
        }
        // first check after one second
        updateTimer = new Timer("auto update checker");
        // The first run comes after 1000 ms and then every checkIntervalInMillis; java.util.Timer
        // throws IllegalArgumentException for a period of zero or less, and runs every tick on its
        // one thread.
        updateTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // A disposed project ends only the current tick; the timer keeps firing,
                        // and each later tick returns here as well.
                        if (project.isDisposed()) {
                            return;
                        }
                        // update the last checked time first
                        PropertiesComponent.getInstance()
                                           .setValue(
                                                   LAST_CHECKED_TIME_FOR_UPDATES,
                                                   String.valueOf(System.currentTimeMillis()));
                        // The check runs in its own background task, so this timer thread returns
                        // right after queuing it, and the timestamp above is written even when the
                        // check later fails or finds nothing.
                        notifyIfNewVersionAvailable(project);
                    }
                },
                1_000,
                updaterSettings.checkIntervalInMillis
        );
    }

    /**
     * Reads the single built-in mirror repository and returns its first PLUGIN entry in document
     * order, or null when the document lists none or could not be parsed.
     */
    public StudioVersionInfo getVersionFromMirror() {
        List<StudioVersionInfo> versionInfos =
                getVersionFromMirror("http://odps.example/studio/updatePlugins.xml");
        if (versionInfos.size() > 0) {
            return versionInfos.get(0);
        }

        return null;
    }

    /**
     * Parses each repository URL in turn, collecting StudioVersionInfo entries in document order
     * into one list; a configuration, I/O or parse failure on one URL is logged and the loop moves
     * on, keeping any entries that URL added before the failure. No arguments give an empty list.
     */
    public List<StudioVersionInfo> getVersionFromMirror(String ... repositoryUrls) {
        List<StudioVersionInfo> result = ContainerUtil.newArrayList();
        Arrays.stream(repositoryUrls).forEach(url -> {
            SAXParser saxParser;
            try {
                LOG.info("start processing repository URL: " + url);
                // A new factory is made per URL; setFeature throws when the parser does not
                // recognise a feature, and since that exception is caught below, the URL is then
                // skipped with a warning.
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // the repository document must not pull in external entities or DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                saxParser = factory.newSAXParser();
                saxParser.parse(
                        url,
                        new DefaultHandler() {
                            // Name of the element whose text is being read; endElement resets it
                            // to null so whitespace between elements is not stored.
                            String currentElem;

                            @Override
                            public void startElement(String uri, String localName,
                                                     String qName, Attributes attributes)
                                    throws SAXException {
                                currentElem = qName;
                                // Each PLUGIN element, matched regardless of case, opens a new
                                // entry seeded from its attributes; later child-element text in
                                // characters fills in or overrides fields on this newest entry.
                                if (qName.equalsIgnoreCase("PLUGIN")) {
                                    StudioVersionInfo versionInfo = new StudioVersionInfo();
                                    versionInfo.repositoryUrl = url;
                                    versionInfo.id = attributes.getValue("id");
                                    versionInfo.version = attributes.getValue("version");
                                    versionInfo.downloadUrl = attributes.getValue("url");
                                    versionInfo.channel = attributes.getValue("channel");
                                    try {
                                        // A missing size attribute passes null to parseInt, which
                                        // also throws NumberFormatException, so a missing size and
                                        // a non-numeric one both become -1.
                                        versionInfo.sizeInBytes = Integer.parseInt(attributes.getValue("size"));
                                    } catch (NumberFormatException nfe) {
                                        versionInfo.sizeInBytes = -1;
                                    }
                                    result.add(versionInfo);
                                }
                            }

                            @Override
                            public void characters(char[] ch, int start, int length)
                                    throws SAXException {
                                // Text is applied only to the most recently opened entry; text
                                // seen before the first PLUGIN element is dropped.
                                if (result.size() > 0) {
                                    String text = new String(ch, start, length);
                                    StudioVersionInfo versionInfo = result.get(result.size() - 1);
                                    if (currentElem != null) {
                                        // SAX may split one element's text across several calls,
                                        // so description and change notes are appended chunk by
                                        // chunk, while the other fields keep only the last chunk.
                                        switch (currentElem.toLowerCase()) {
                                            case "name":
                                                versionInfo.name = text;
                                                break;
                                            case "description":
                                                // The null check keeps the first chunk from being
                                                // prefixed with "null" by string concatenation.
                                                versionInfo.description =
                                                        (versionInfo.description == null ? "" :
                                                                versionInfo.description) + text;
                                                break;
                                            case "change-notes":
                                                versionInfo.changeNotes =
                                                        (versionInfo.changeNotes == null ? "" :
                                                                versionInfo.changeNotes) + text;
                                                break;
                                            case "channel":
                                                versionInfo.channel = text;
                                                break;
                                            case "version":
                                                versionInfo.version = text;
                                                break;
                                            case "id":
                                                versionInfo.id = text;
                                                break;
                                            case "url":
                                                versionInfo.downloadUrl = text;
                                                break;
                                            case "size":
                                                try {
                                                    // Same -1 fallback as the size attribute; a size
                                                    // element read here overrides the attribute value.
                                                    versionInfo.sizeInBytes = Integer.parseInt(text);
                                                } catch (NumberFormatException nfe) {
                                                    versionInfo.sizeInBytes = -1;
                                                }
                                                break;
                                        }
                                    }
                                }
                            }

                            @Override
                            public void endElement(String uri,
                                                   String localName, String qName)
                                    throws SAXException {
                                // Clearing here also means that parent text appearing after a
                                // nested child closes is ignored.
                                currentElem = null;
                            }
                        }
                );
            } catch (ParserConfigurationException | IOException | SAXException e) {
                LOG.warn("Encounter exceptions when parsing our plugin " +
                        "repository xml.", e);
            }
        });

        return result;
    }

    /**
     * Asks the IDE plugin repository for its plugin list and returns the first descriptor whose id
     * equals the fixed plugin id, or null when none matches; any exception from loading or
     * searching is logged and likewise yields null.
     */
    public IdeaPluginDescriptor getVersionFromIntelliJ() {
        try {
            List<IdeaPluginDescriptor> pluginList =
                    RepositoryHelper.loadPlugins(null);
            Optional<IdeaPluginDescriptor> optional =
                    pluginList.stream().filter(
                            ipd -> "OdpsStudio".equals(ipd.getPluginId().getIdString())).findFirst();
            if (!optional.isPresent()) {
                return null;
            }
            return optional.get();
        } catch (Exception e) {
            LOG.warn("Encounter exceptions when get studio descriptor from IntelliJ", e);
        }

        return null;
    }

    /**
     * Extracts the notes for one version from change notes split on newlines: a heading whose
     * captured version equals version exactly turns collection on, the next heading ends the scan,
     * and each matching <li> line in between is appended as "<br/>* item". For example, lines
     * "Changes in Version 2.0", "<li> Faster load" and "Changes in Version 1.9" with version "2.0"
     * give "<br/>* Faster load". Returns "" when no heading matches; changeNotes must be non-null
     * because split is called on it.
     */
    public String buildChangeNote(String changeNotes, String version) {
        StringBuilder result = new StringBuilder();
        String[] lines = changeNotes.split("\\n");
        boolean versionFound = false;
        for (String line: lines) {
            Matcher versionMatcher = VERSION_PATTERN.matcher(line);
            if (versionMatcher.find()) {
                // Once inside the requested section, any later heading ends it, whatever version
                // that heading names.
                if (versionFound) {
                    break;
                }
                String curVersion = versionMatcher.group(1);
                // A non-matching heading leaves collection off, so items listed under other
                // versions are skipped.
                versionFound = version.equals(curVersion);
            } else if (versionFound) {
                Matcher changeNoteMatcher = CHANGE_NOTE_PATTERN.matcher(line);
                if (changeNoteMatcher.find()) {
                    result.append("<br/>* ").append(changeNoteMatcher.group(1));
                }
            }
        }
        return result.toString();
    }

    /**
     * Uses the same source choice and version test as updateToLatestVersion, but instead of
     * installing, it keeps the chosen descriptor and shows a notification when one is newer; host
     * is set only on the mirror path and stays null for the IDE repository.
     */
    private void notifyIfNewVersionAvailable(@NotNull Project project) {
        ProgressManager.getInstance().run(
                new Task.Backgroundable(null, StudioBundle.msg("StudioUpdate.task" +
                        ".checkVersion"), true) {

                    @Override
                    public void run(@NotNull ProgressIndicator indicator) {
                        IdeaPluginDescriptor descriptor = null;
                        String host = null;
                        if (Environment.isUpdateMirrorAvailable()) {
                            StudioVersionInfo versionInfo = getVersionFromMirror();
                            if (versionInfo != null &&
                                    (StudioMain.VERSION.equals("UNKNOWN") ||
                                            VersionComparatorUtil.compare(versionInfo.getVersion(),
                                                    StudioMain.VERSION) > 0)) {
                                descriptor = createPluginNode(versionInfo.getDownloadUrl(),
                                        versionInfo.getVersion(),
                                        versionInfo.getChangeNotes());
                                host = "odps.example";
                            }
                        } else {
                            IdeaPluginDescriptor ipd = getVersionFromIntelliJ();
                            if (ipd != null && VersionComparatorUtil.compare(ipd.getVersion(), StudioMain.VERSION) > 0) {
                                descriptor = ipd;
                            }
                        }
                        // A null descriptor, from no entry, a failed read or a version that is not
                        // newer, shows nothing.
                        if (descriptor != null) {
                            notifyNewVersion(project, descriptor, host);
                        }
                    }
                });
    }

    /**
     * Builds an installable node for a mirror build by copying the installed plugin's metadata and
     * overriding only the version, change notes and download URL. It requires the plugin to be
     * installed under the fixed id, since that descriptor supplies every other field.
     */
    private PluginNode createPluginNode(@NotNull String downloadUrl,
                                        @NotNull String newVersion,
                                        String changeNotes) {
        PluginId id = PluginId.getId("OdpsStudio");
        IdeaPluginDescriptor descriptor = PluginManager.getPlugin(id);
        LOG.assertTrue(descriptor != null);
        PluginNode node = new PluginNode(id);
        node.setName(descriptor.getName());
        node.setVersion(newVersion);
        node.setVendor(descriptor.getVendor());
        node.setDescription(descriptor.getDescription());
        node.setSinceBuild(descriptor.getSinceBuild());
        node.setUntilBuild(descriptor.getUntilBuild());
        node.setChangeNotes(changeNotes);
        node.setDownloads(descriptor.getDownloads());
        node.setCategory(descriptor.getCategory());
        node.setVendorEmail(descriptor.getVendorEmail());
        node.setVendorUrl(descriptor.getVendorUrl());
        node.setUrl(descriptor.getUrl());
        node.setDepends(Arrays.asList(descriptor.getDependentPluginIds()),
                descriptor.getOptionalDependentPluginIds());
        node.setDownloadUrl(downloadUrl);
        return node;
    }

    /**
     * Title and message are built on the calling background thread, and the notification is
     * created and shown on the UI thread through invokeLater. Any link click first expires the
     * notification; a link whose description equals ACTION_INSTALL then starts install in a new
     * background task with the same descriptor and host, and one equal to ACTION_SETTINGS opens
     * the settings dialog at the page id given there.
     */
    private void notifyNewVersion(@NotNull Project project, @NotNull IdeaPluginDescriptor descriptor, String host) {
        String title = StudioBundle.msg("StudioUpdate.title", descriptor.getVersion());
        // buildChangeNote keeps only the section for the announced version, so older sections of
        // the descriptor's change notes are not shown.
        String changeNote = buildChangeNote(descriptor.getChangeNotes(), descriptor.getVersion());
        String message = StudioBundle.msg("StudioUpdate.message.updateAvailable", changeNote);
        ApplicationManager.getApplication()
                          .invokeLater(
                                  () -> {
                                      UpdateChecker.NOTIFICATIONS.createNotification(
                                              title,
                                              message,
                                              NotificationType.INFORMATION,
                                              (notification, event) -> {
                                                  notification.expire();
                                                  if (ACTION_INSTALL.equals(event.getDescription())) {
                                                      ProgressManager.getInstance().run(
                                                              new Task.Backgroundable(null,
                                                                      StudioBundle.msg("StudioUpdate.task" +
                                                                              ".downloading"), true) {
                                                                  @Override
                                                                  public void run(@NotNull ProgressIndicator indicator) {
                                                                      install(descriptor, indicator, host);
                                                                  }
                                                              }
                                                      );
                                                  }
                                                  if (ACTION_SETTINGS.equals(event.getDescription())) {
                                                      ShowSettingsUtilImpl.showSettingsDialog(project,
                                                              "studioMain", "");
                                                  }
                                              }
                                      ).notify(project);
                                  }
                          );
    }

    /**
     * Downloads and installs descriptor through PluginDownloader with the given host; when
     * prepareToInstall returns false, a notice is posted on the default project instead. An
     * IOException from the downloader is logged as an error, and no notice is shown.
     */
    private void install(@NotNull IdeaPluginDescriptor descriptor, @NotNull ProgressIndicator indicator, String host) {
        try {
            PluginDownloader downloader = PluginDownloader.createDownloader(descriptor, host, null);
            String version = downloader.getPluginVersion();
            boolean installed = false;
            if (downloader.prepareToInstall(indicator)) {
                LOG.info(StudioBundle.msg("log.StudioUpdate.plugin.downloaded", version));
                downloader.install();
                installed = true;
                LOG.info(StudioBundle.msg("log.StudioUpdate.plugin.installed", version));
                // install runs inside a background task, so the plugins-updated notice is handed
                // to the UI thread.
                ApplicationManager.getApplication().invokeLater(
                        () -> PluginManagerMain.notifyPluginsUpdated(null));
            }
            if (!installed) {
                LOG.info(StudioBundle.msg("log.StudioUpdate.plugin.notInstalled", version));
                notifyNotInstalled(ProjectManager.getInstance().getDefaultProject());
            }
        } catch (IOException e) {
            LOG.error(StudioBundle.msg("log.StudioUpdate.plugin.installFailed"), e);
        }
    }

    /**
     * Clicking any link in this notice opens idea.log under the IDE log directory and then expires
     * the notice.
     */
    private void notifyNotInstalled(@NotNull Project project) {
        ApplicationManager
                .getApplication()
                .invokeLater(
                        () -> UpdateChecker.NOTIFICATIONS.createNotification(
                                StudioBundle.msg("StudioUpdate.title"),
                                StudioBundle.msg("StudioUpdate.message.updateNotInstalled"),
                                NotificationType.INFORMATION,
                                (notification, event) -> {
                                    File logFile = new File(PathManager.getLogPath(), "idea.log");
                                    ShowFilePathAction.openFile(logFile);
                                    notification.expire();
                                }
                        ).notify(project));
    }
}
