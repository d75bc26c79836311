// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.ui.InputValidatorEx (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.ui;

/**
 * An input validator that says what is wrong with the text (null when nothing is).
 */
public interface InputValidatorEx extends InputValidator {
    String getErrorText(String inputString);

    @Override
    default boolean checkInput(String inputString) {
        return getErrorText(inputString) == null;
    }

    @Override
    default boolean canClose(String inputString) {
        return checkInput(inputString);
    }
}
