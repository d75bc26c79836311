// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.fileTemplates.FileTemplateManager (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * The file templates of the IDE and its plug-ins: a code template "N.ext" is the resource
 * fileTemplates/code/N.ext.ft of the plug-ins.
 */
public class FileTemplateManager {
    private static final FileTemplateManager INSTANCE = new FileTemplateManager();

    public static FileTemplateManager getInstance(Project project) {
        // The project is ignored: one manager serves all, unlike the platform's per-project
        // service.
        return INSTANCE;
    }

    public FileTemplate getCodeTemplate(String templateName) {
        String resource = "fileTemplates/code/" + templateName + ".ft";
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("Template not found: " + templateName);
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            int dot = templateName.lastIndexOf('.');
            String name = dot < 0 ? templateName : templateName.substring(0, dot);
            String extension = dot < 0 ? "" : templateName.substring(dot + 1);
            return new FileTemplate() {
                @Override
                public String getName() {
                    return name;
                }

                @Override
                public String getExtension() {
                    return extension;
                }

                @Override
                public String getText() {
                    return text;
                }
            };
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The variables every template may use: USER, DATE, TIME. */
    public Properties getDefaultProperties() {
        // The platform also sets YEAR, MONTH, DAY and others.
        Properties properties = new Properties();
        Date now = new Date();
        properties.setProperty("USER", System.getProperty("user.name"));
        properties.setProperty("DATE", new SimpleDateFormat("yyyy/MM/dd").format(now));
        properties.setProperty("TIME", new SimpleDateFormat("HH:mm").format(now));
        return properties;
    }
}
