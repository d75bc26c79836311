// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.impl.RunManagerImpl (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.impl;

import com.intellij.execution.RunManagerEx;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * The project's run configurations, kept in memory in the order they were added.
 */
public class RunManagerImpl extends RunManagerEx {
    private final Project project;
    private final List<RunnerAndConfigurationSettings> settings = new ArrayList<>();
    private RunnerAndConfigurationSettings selected;

    public RunManagerImpl(Project project) {
        this.project = project;
    }

    @Override
    public synchronized List<RunnerAndConfigurationSettings> getAllSettings() {
        return new ArrayList<>(settings);
    }

    @Override
    public synchronized List<RunnerAndConfigurationSettings> getConfigurationSettingsList(ConfigurationType type) {
        List<RunnerAndConfigurationSettings> list = new ArrayList<>();
        for (RunnerAndConfigurationSettings each : settings) {
            if (each.getType().getId().equals(type.getId())) {
                list.add(each);
            }
        }
        return list;
    }

    /** A new configuration from the factory's template, not yet added. */
    @Override
    public RunnerAndConfigurationSettings createRunConfiguration(String name, ConfigurationFactory factory) {
        RunConfiguration configuration = factory.createConfiguration(name, factory.createTemplateConfiguration(project));
        return new Settings(configuration);
    }

    @Override
    public synchronized void addConfiguration(RunnerAndConfigurationSettings each, boolean isShared) {
        if (!settings.contains(each)) {
            settings.add(each);
        }
    }

    @Override
    public synchronized void removeConfiguration(RunnerAndConfigurationSettings each) {
        settings.remove(each);
        if (selected == each) {
            selected = null;
        }
    }

    @Override
    public synchronized RunnerAndConfigurationSettings getSelectedConfiguration() {
        return selected;
    }

    @Override
    public synchronized void setSelectedConfiguration(RunnerAndConfigurationSettings each) {
        selected = each;
    }

    private static class Settings implements RunnerAndConfigurationSettings {
        private final RunConfiguration configuration;
        private boolean singleton;
        private boolean editBeforeRun;

        Settings(RunConfiguration configuration) {
            this.configuration = configuration;
        }

        @Override
        public RunConfiguration getConfiguration() {
            return configuration;
        }

        @Override
        public boolean isSingleton() {
            return singleton;
        }

        @Override
        public void setSingleton(boolean singleton) {
            this.singleton = singleton;
        }

        @Override
        public boolean isEditBeforeRun() {
            return editBeforeRun;
        }

        @Override
        public void setEditBeforeRun(boolean editBeforeRun) {
            this.editBeforeRun = editBeforeRun;
        }
    }
}
