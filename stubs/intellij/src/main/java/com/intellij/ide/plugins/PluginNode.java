// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.plugins.PluginNode (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.plugins;

import com.intellij.openapi.components.ComponentConfig;
import com.intellij.openapi.extensions.PluginId;
import org.jdom.Element;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A plug-in as a plug-in repository lists it: its description and where it downloads from.
 */
public class PluginNode implements IdeaPluginDescriptor {
    private final PluginId id;
    private String name;
    private String version;
    private String vendor;
    private String description;
    private String sinceBuild;
    private String untilBuild;
    private String changeNotes;
    private String downloads;
    private String category;
    private String vendorEmail;
    private String vendorUrl;
    private String url;
    private String downloadUrl;
    private PluginId[] dependencies = new PluginId[0];
    private PluginId[] optionalDependencies = new PluginId[0];
    private boolean enabled = true;

    public PluginNode(PluginId id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSinceBuild(String sinceBuild) {
        this.sinceBuild = sinceBuild;
    }

    public void setUntilBuild(String untilBuild) {
        this.untilBuild = untilBuild;
    }

    public void setChangeNotes(String changeNotes) {
        this.changeNotes = changeNotes;
    }

    public void setDownloads(String downloads) {
        this.downloads = downloads;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setVendorEmail(String vendorEmail) {
        this.vendorEmail = vendorEmail;
    }

    public void setVendorUrl(String vendorUrl) {
        this.vendorUrl = vendorUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDepends(List<PluginId> depends, PluginId[] optionalDependencies) {
        this.dependencies = depends.toArray(new PluginId[0]);
        this.optionalDependencies = optionalDependencies == null ? new PluginId[0] : optionalDependencies;
    }

    @Override
    public File getPath() {
        return null;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getChangeNotes() {
        return changeNotes;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Product code, release date and release version are fixed at null, null and 0 in this stub,
     * while the platform's class returns the values set from the repository listing.
     */
    @Override
    public String getProductCode() {
        return null;
    }

    @Override
    public Date getReleaseDate() {
        return null;
    }

    @Override
    public int getReleaseVersion() {
        return 0;
    }

    @Override
    public PluginId[] getDependentPluginIds() {
        return dependencies;
    }

    @Override
    public PluginId[] getOptionalDependentPluginIds() {
        return optionalDependencies;
    }

    @Override
    public String getVendor() {
        return vendor;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getResourceBundleBaseName() {
        return null;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public List<Element> getActionsDescriptionElements() {
        return Collections.emptyList();
    }

    @Override
    public ComponentConfig[] getAppComponents() {
        return ComponentConfig.EMPTY_ARRAY;
    }

    @Override
    public ComponentConfig[] getProjectComponents() {
        return ComponentConfig.EMPTY_ARRAY;
    }

    @Override
    public ComponentConfig[] getModuleComponents() {
        return ComponentConfig.EMPTY_ARRAY;
    }

    @Override
    public String getVendorEmail() {
        return vendorEmail;
    }

    @Override
    public String getVendorUrl() {
        return vendorUrl;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public HelpSetPath[] getHelpSets() {
        return new HelpSetPath[0];
    }

    @Override
    public String getVendorLogoPath() {
        return null;
    }

    @Override
    public boolean getUseIdeaClassLoader() {
        return false;
    }

    @Override
    public String getDownloads() {
        return downloads;
    }

    @Override
    public String getSinceBuild() {
        return sinceBuild;
    }

    @Override
    public String getUntilBuild() {
        return untilBuild;
    }

    @Override
    public boolean isBundled() {
        return false;
    }

    @Override
    public boolean allowBundledUpdate() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public PluginId getPluginId() {
        return id;
    }

    @Override
    public ClassLoader getPluginClassLoader() {
        return null;
    }
}
