// Stand-in for the Python plug-in (IntelliJ 183 era) class com.jetbrains.python.testing.PythonUnitTestUtil (absent from the Debian jars), with the members 025_studio calls.
package com.jetbrains.python.testing;

import com.jetbrains.python.psi.PyClass;
import com.jetbrains.python.psi.PyExpression;

/** Recognises unittest test cases. */
public class PythonUnitTestUtil {
    /** A class is a test case when one of its bases is unittest's TestCase. */
    public static boolean isUnitTestCaseClass(PyClass cls) {
        // Matches base text only; the plug-in resolves inherited bases.
        for (PyExpression base : cls.getSuperClassExpressions()) {
            String name = base.getText();
            if ("unittest.TestCase".equals(name) || "TestCase".equals(name)) {
                return true;
            }
        }
        return false;
    }
}
