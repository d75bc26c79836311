/*
 * Loads the plug-in into a test host and reads the live template sets it contributes through the
 * default live templates provider extension point. Exactly one provider is expected; for each
 * template file it names, the XML resource must exist beside the provider class, have a
 * templateSet root with at least one template, and use only the five MaxCompute context names.
 */
package com.aliyun.odps.studio.intellij.script.template;

import com.intellij.codeInsight.template.impl.DefaultLiveTemplatesProvider;
import com.intellij.openapi.extensions.ExtensionPointName;
import intellijhost.Host;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.After;
import org.junit.Test;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MaxComputeLiveTemplatesProviderTest {
    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void hostFindsThePluginsLiveTemplateSets() throws Exception {
        host.loadPlugin(getClass().getResource("/META-INF/plugin.xml"));

        DefaultLiveTemplatesProvider[] providers = ExtensionPointName.<DefaultLiveTemplatesProvider>create(
                "com.intellij.defaultLiveTemplatesProvider").getExtensions();
        // Exactly one, so any second provider registered on this extension point fails the test.
        assertEquals(1, providers.length);
        List<String> contexts = Arrays.asList("MaxComputeScript", "MaxComputeSelectClause", "MaxComputeTableSource",
                "MaxComputePreSelectClause", "MaxComputePrivilege");
        for (String file : providers[0].getDefaultLiveTemplateFiles()) {
            // The provider names files without the .xml suffix, added here; a name without a
            // leading slash resolves relative to the provider class's package.
            try (InputStream in = MaxComputeLiveTemplatesProvider.class.getResourceAsStream(file + ".xml")) {
                assertNotNull(file, in);
                Element set = new SAXBuilder().build(in).getRootElement();
                assertEquals("templateSet", set.getName());
                assertFalse(file, set.getChildren("template").isEmpty());
                for (Element template : set.getChildren("template")) {
                    for (Element option : template.getChild("context").getChildren("option")) {
                        // The option name is the assertion message, so a failure names the unknown
                        // context.
                        assertTrue(option.getAttributeValue("name"), contexts.contains(option.getAttributeValue("name")));
                    }
                }
            }
        }
        // No hidden template files are expected, so every set stays visible.
        assertEquals(0, providers[0].getHiddenLiveTemplateFiles().length);
    }
}
