// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.ui.InputValidator (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.ui;

/**
 * Checks the text entered in an input dialog.
 */
public interface InputValidator {
    boolean checkInput(String inputString);

    boolean canClose(String inputString);
}
