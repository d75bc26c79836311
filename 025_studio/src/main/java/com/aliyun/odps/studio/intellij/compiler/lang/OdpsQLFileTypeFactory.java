/*
 * Registers the OdpsQL file type with the IDE once for each of its default extensions.
 */
package com.aliyun.odps.studio.intellij.compiler.lang;

import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;

import org.jetbrains.annotations.NotNull;

public class OdpsQLFileTypeFactory extends FileTypeFactory {

    @Override
    public void createFileTypes(@NotNull FileTypeConsumer fileTypeConsumer) {
        // One consume call per extension, so adding an entry to DEFAULT_EXTENSIONS is enough to
        // register it.
        for (String fileExt : OdpsQLFileType.DEFAULT_EXTENSIONS) {
            fileTypeConsumer.consume(OdpsQLFileType.INSTANCE, fileExt);
        }
    }
}
