// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.ui.ValidationInfo (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.ui;

public class ValidationInfo {
}
