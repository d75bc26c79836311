// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.updateSettings.impl.PluginDownloader (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.updateSettings.impl;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginNode;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.progress.ProgressIndicator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads a plug-in's archive from its download address and installs it into the plug-ins folder
 * (the IDE's plugins path).
 */
public class PluginDownloader {
    private final IdeaPluginDescriptor descriptor;
    private final String url;
    private File file;

    private PluginDownloader(IdeaPluginDescriptor descriptor, String url) {
        this.descriptor = descriptor;
        this.url = url;
    }

    public static PluginDownloader createDownloader(IdeaPluginDescriptor descriptor, String host, String buildNumber) {
        String url = descriptor instanceof PluginNode ? ((PluginNode) descriptor).getDownloadUrl() : null;
        return new PluginDownloader(descriptor, url);
    }

    public String getPluginVersion() {
        return descriptor.getVersion();
    }

    public IdeaPluginDescriptor getDescriptor() {
        return descriptor;
    }

    /** Downloads the archive; false when there is nothing to download. */
    public boolean prepareToInstall(ProgressIndicator indicator) throws IOException {
        if (url == null) {
            return false;
        }
        file = File.createTempFile("plugin", url.endsWith(".jar") ? ".jar" : ".zip");
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return true;
    }

    /** Puts the downloaded archive into the plug-ins folder under the plug-in's id. */
    public void install() throws IOException {
        // This stub moves the archive in as it is. The platform class unpacks a zip into the
        // plug-ins folder.
        File target = new File(PathManager.getPluginsPath(), descriptor.getPluginId().getIdString()
                + file.getName().substring(file.getName().lastIndexOf('.')));
        target.getParentFile().mkdirs();
        Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
