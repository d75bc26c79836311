// Stand-in for the Python plug-in (IntelliJ 183 era) class icons.PythonIcons (absent from the Debian jars), with the members 025_studio calls.
package icons;

import javax.swing.Icon;

import com.intellij.util.ui.EmptyIcon;

/** The Python plug-in's icons, blank placeholders here. */
public class PythonIcons {
    public static class Python {
        public static final Icon Python = EmptyIcon.ICON_16;
    }
}
