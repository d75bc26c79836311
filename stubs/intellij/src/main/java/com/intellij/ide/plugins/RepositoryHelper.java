// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.plugins.RepositoryHelper (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.plugins;

import com.intellij.openapi.progress.ProgressIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Reads the plug-ins a plug-in repository lists (an updatePlugins.xml of plugin elements with id, url and
 * version). With no repository named, the one of the setting idea.plugins.host is read, or none.
 */
public class RepositoryHelper {
    public static List<IdeaPluginDescriptor> loadPlugins(String repositoryUrl) throws IOException {
        return loadPlugins(repositoryUrl, null);
    }

    public static List<IdeaPluginDescriptor> loadPlugins(String repositoryUrl, ProgressIndicator indicator)
            throws IOException {
        String url = repositoryUrl != null ? repositoryUrl : System.getProperty("idea.plugins.host");
        List<IdeaPluginDescriptor> plugins = new ArrayList<>();
        // With neither URL this gives an empty list; the platform would read its main plug-in
        // repository.
        if (url == null) {
            return plugins;
        }
        try (InputStream in = new URL(url).openStream()) {
            for (Element plugin : new SAXBuilder().build(in).getRootElement().getChildren("plugin")) {
                PluginNode node = new PluginNode(com.intellij.openapi.extensions.PluginId.getId(plugin.getAttributeValue("id")));
                node.setVersion(plugin.getAttributeValue("version"));
                node.setDownloadUrl(plugin.getAttributeValue("url"));
                node.setName(plugin.getChildText("name"));
                plugins.add(node);
            }
        } catch (org.jdom.JDOMException e) {
            throw new IOException(e);
        }
        return plugins;
    }
}
