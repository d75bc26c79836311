// Stand-in for the Python plug-in (IntelliJ 183 era) class com.jetbrains.python.testing.PythonTestConfigurationsModel (absent from the Debian jars), with the members 025_studio calls.
package com.jetbrains.python.testing;

/** The names of the Python test runners. */
public class PythonTestConfigurationsModel {
    public static final String PYTHONS_UNITTEST_NAME = "Unittests";
    public static final String PY_TEST_NAME = "py.test";
}
