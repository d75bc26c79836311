// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.fileTemplates.FileTemplate (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.fileTemplates;

import java.io.IOException;
import java.util.Properties;

/**
 * A template of a new file's text, with ${NAME} variables.
 */
public interface FileTemplate {
    String ATTRIBUTE_NAME = "NAME";

    String getName();

    String getExtension();

    String getText();

    /** The text with each ${KEY} replaced by the property's value (properties that are not set stay). */
    default String getText(Properties properties) throws IOException {
        // Plain ${KEY} replacement only; the platform runs the text through Velocity.
        String text = getText();
        StringBuilder out = new StringBuilder();
        int at = 0;
        for (int start; (start = text.indexOf("${", at)) >= 0; ) {
            int end = text.indexOf('}', start);
            if (end < 0) {
                break;
            }
            String value = properties.getProperty(text.substring(start + 2, end));
            out.append(text, at, start).append(value != null ? value : text.substring(start, end + 1));
            at = end + 1;
        }
        return out.append(text.substring(at)).toString();
    }
}
