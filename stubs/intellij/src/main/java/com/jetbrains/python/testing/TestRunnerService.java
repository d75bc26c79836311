// Stand-in for the Python plug-in (IntelliJ 183 era) class com.jetbrains.python.testing.TestRunnerService (absent from the Debian jars), with the members 025_studio calls.
package com.jetbrains.python.testing;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Key;

/** The test runner a module's Python tests run with (unittest unless set). */
public class TestRunnerService {
    private static final Key<TestRunnerService> KEY = Key.create("TestRunnerService");
    private String projectConfiguration = PythonTestConfigurationsModel.PYTHONS_UNITTEST_NAME;

    public static TestRunnerService getInstance(Module module) {
        // Kept in module user data, not persisted like the plug-in's setting.
        TestRunnerService service = module.getUserData(KEY);
        if (service == null) {
            service = new TestRunnerService();
            module.putUserData(KEY, service);
        }
        return service;
    }

    public String getProjectConfiguration() {
        return projectConfiguration;
    }

    public void setProjectConfiguration(String projectConfiguration) {
        this.projectConfiguration = projectConfiguration;
    }
}
