/*
 * Loads the plug-in descriptor into a test host and checks that the IDE's file type registry maps
 * each script extension to the OdpsQL file type, that this type reports the OdpsQL language and
 * that its icons load. Each test instance gets its own Host, which is closed after the test.
 */
package com.aliyun.odps.studio.intellij.compiler.lang;

import com.aliyun.odps.studio.intellij.ide.Icons;
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import intellijhost.Host;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

public class OdpsQLFileTypeFactoryTest {
    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void hostRegistersThePluginsScriptFileTypes() throws Exception {
        IdeaPluginDescriptorImpl plugin = host.loadPlugin(getClass().getResource("/META-INF/plugin.xml"));

        assertEquals("OdpsStudio", plugin.getPluginId().getIdString());
        for (String name : new String[]{"a.osql", "a.odpsql", "a.sql", "a.ddl", "a.q"}) {
            // The file name is the assertion message, so a failure names the extension that
            // resolved to another type.
            assertSame(name, OdpsQLFileType.INSTANCE, FileTypeRegistry.getInstance().getFileTypeByFileName(name));
        }
        assertSame(OdpsQL.LANGUAGE, OdpsQLFileType.INSTANCE.getLanguage());
        assertNotNull(OdpsQLFileType.INSTANCE.getIcon());
        assertNotNull(Icons.ODPS16);
    }
}
