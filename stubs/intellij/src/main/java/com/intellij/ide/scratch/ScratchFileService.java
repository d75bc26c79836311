// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.scratch.ScratchFileService (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.scratch;

/**
 * Scratch files.
 */
public class ScratchFileService {
    public enum Option {
        existing_only, create_if_missing, create_new_always
    }
}
