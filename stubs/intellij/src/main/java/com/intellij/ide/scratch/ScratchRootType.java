// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.scratch.ScratchRootType (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.scratch;

import com.intellij.lang.Language;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Scratch files: kept in the scratches folder of the IDE's configuration path.
 */
public class ScratchRootType {
    private static final ScratchRootType INSTANCE = new ScratchRootType();

    public static ScratchRootType getInstance() {
        return INSTANCE;
    }

    /**
     * The scratch file of that name (the language's default extension added when it has none), written with
     * the text when it is created.
     */
    public VirtualFile createScratchFile(Project project, String fileName, Language language, String text,
                                         ScratchFileService.Option option) {
        String name = fileName;
        if (!name.contains(".") && language.getAssociatedFileType() != null) {
            name += "." + language.getAssociatedFileType().getDefaultExtension();
        }
        File file = new File(new File(PathManager.getConfigPath(), "scratches"), name);
        for (int i = 1; option == ScratchFileService.Option.create_new_always && file.exists(); i++) {
            file = new File(file.getParentFile(), i + "_" + name);
        }
        try {
            if (!file.exists()) {
                if (option == ScratchFileService.Option.existing_only) {
                    return null;
                }
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
    }
}
