package com.aliyun.odps.studio.intellij.compiler.lang;

import com.intellij.openapi.fileTypes.FileType;
import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class OdpsQLFileTypeFactoryTest {

    @Test
    public void registersEachScriptExtensionAsOdpsQL() {
        Map<String, FileType> registered = new LinkedHashMap<>();
        new OdpsQLFileTypeFactory().createFileTypes((type, ext) -> registered.put(ext, type));

        assertEquals("[osql, odpsql, sql, ddl, q]", registered.keySet().toString());
        for (FileType type : registered.values()) {
            assertSame(OdpsQLFileType.INSTANCE, type);
        }
        assertSame(OdpsQL.LANGUAGE, OdpsQLFileType.INSTANCE.getLanguage());
        assertEquals("osql", OdpsQLFileType.INSTANCE.getDefaultExtension());
    }
}
