/*
 * Singleton registry of module usage counters, built once when the class loads and afterwards only
 * looked up. It creates one ModuleDescriptor per ModuleType value and keeps them in lists keyed by
 * group id. triggerModuleUsed resolves a type to its descriptor and records a use, and
 * clearDayUsage resets the daily count of every descriptor in every group. lastSendTime is a plain
 * field that callers read and write.
 */
package com.aliyun.odps.studio.component.manager;

import com.aliyun.odps.studio.component.model.ModuleDescriptor;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.StudioBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleStatisticsManager {
    private static ModuleStatisticsManager instance = new ModuleStatisticsManager();

    public static ModuleStatisticsManager getInstance() {
        return instance;
    }

    /**
     * Instance field initializers, including modules, run before this body even though they are
     * declared below it, so the map already exists here. For two types in group G, the first
     * creates G's list and both are appended to it.
     */
    private ModuleStatisticsManager() {
        for (ModuleType module : ModuleType.values()) {
            String groupId = module.getGroupId();
            String moduleId = module.getModuleId();
            ModuleDescriptor moduleDescriptor = new ModuleDescriptor(groupId, moduleId);
            if (modules.get(groupId) == null) {
                List<ModuleDescriptor> moduleDescriptorList = new ArrayList<>();
                modules.put(groupId, moduleDescriptorList);
            }
            modules.get(groupId).add(moduleDescriptor);

        }
    }

    private long lastSendTime;

    private final Map<String, List<ModuleDescriptor>> modules = new HashMap<>();


    public Set<String> getModuleGroups(){
        return modules.keySet();
    }

    /**
     * Returns the live list, not a copy, and returns null for an unknown group.
     */
    public List<ModuleDescriptor> getModuleDescriptorsByGroup(String groupId) {
        return modules.get(groupId);
    }

    /**
     * Linear scan of the group's list. An unknown group gives a null list, so the loop throws
     * NullPointerException, while an unknown module id in a known group returns null.
     */
    public ModuleDescriptor getModuleDescriptor(String groupId, String moduleId) {
        for ( ModuleDescriptor moduleDescriptor: modules.get(groupId)) {
            if (moduleDescriptor.getModuleId().equals(moduleId)){
                return moduleDescriptor;
            }
        }
        return null;
    }

    public List<ModuleDescriptor> getTotalModuleDescriptors() {
        List<ModuleDescriptor> result = new ArrayList<>();
        for (List<ModuleDescriptor> moduleDescriptors: modules.values()) {
            result.addAll(moduleDescriptors);
        }
        return result;
    }



    public void triggerModuleUsed(ModuleType moduleUsed) {
        String groupId = moduleUsed.getGroupId();
        String id = moduleUsed.getModuleId();
        ModuleDescriptor moduleDescriptor = getModuleDescriptor(groupId,id);
        if (moduleDescriptor == null) {
            StudioManager.getInstance().getStudioLogger().warn(
                    ModuleStatisticsManager.class,
                    StudioBundle.msg("studio.usage.statistics.manager.moduleDescriptor.empty", id));
        } else {
            moduleDescriptor.triggerUsed();
        }
    }

    public void clearDayUsage() {
        for (ModuleDescriptor moduleDescriptor: getTotalModuleDescriptors()){
            moduleDescriptor.clearDayUsage();
        }
    }

    public long getLastSendTime() {
        return lastSendTime;
    }

    public void setLastSendTime(long lastSendTime) {
        this.lastSendTime = lastSendTime;
    }
}
