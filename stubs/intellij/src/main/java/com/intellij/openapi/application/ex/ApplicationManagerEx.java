// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.application.ex.ApplicationManagerEx (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.application.ex;

import com.intellij.openapi.application.ApplicationManager;

/**
 * The application with its extended calls.
 */
public class ApplicationManagerEx extends ApplicationManager {
    public static ApplicationEx getApplicationEx() {
        return (ApplicationEx) getApplication();
    }
}
