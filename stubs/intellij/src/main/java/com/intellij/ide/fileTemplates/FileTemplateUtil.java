// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.fileTemplates.FileTemplateUtil (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.fileTemplates;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Creates a file from a template in a folder.
 */
public class FileTemplateUtil {
    /** Writes the template's text, merged with the properties (NAME set to the file name), as name.ext. */
    public static PsiElement createFromTemplate(FileTemplate template, String fileName, Properties properties,
                                               PsiDirectory directory) throws Exception {
        Properties merged = new Properties();
        merged.putAll(properties);
        merged.setProperty(FileTemplate.ATTRIBUTE_NAME, fileName);
        String name = template.getExtension().isEmpty() || fileName.endsWith("." + template.getExtension())
                ? fileName : fileName + "." + template.getExtension();
        File file = new File(directory.getVirtualFile().getPath(), name);
        if (file.exists()) {
            throw new IllegalStateException("File already exists: " + file);
        }
        Files.write(file.toPath(), template.getText(merged).getBytes(StandardCharsets.UTF_8));
        VirtualFile created = com.intellij.openapi.vfs.LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
        return PsiManager.getInstance(directory.getProject()).findFile(created);
    }
}
