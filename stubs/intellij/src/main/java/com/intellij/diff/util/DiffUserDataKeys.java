// Stand-in for the IntelliJ Platform 183 class com.intellij.diff.util.DiffUserDataKeys (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.diff.util;

import com.intellij.openapi.util.Key;

/**
 * Keys of the settings a diff request carries.
 */
public interface DiffUserDataKeys {
    /** Per content of the request, whether it may not be edited in the diff. */
    Key<boolean[]> FORCE_READ_ONLY_CONTENTS = Key.create("Diff.ForceReadOnlyContents");
}
