/*
 * Saves the per-module usage statistics held by ModuleStatisticsManager to an application-level
 * XML file and restores them from it. getState walks every group and the module descriptors in it.
 * For each descriptor it writes the counters and a version/day-usage tree, and it adds the
 * manager's last send time as a root attribute. loadState reverses this by matching each stored
 * module to a descriptor the manager already knows by group name and id, so descriptors must be
 * registered before loading. Any stored module with no matching descriptor is dropped with a
 * warning. All state lives in the manager; this class keeps none of its own.
 */
package com.aliyun.odps.studio.intellij.statistic;

import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.model.ModuleDescriptor;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The file sits under the application config directory with roaming disabled, so the statistics
 * stay on this machine and are not synced.
 */
@State(
        name = "StudioModuleUsageStatistics",
        storages = {
                @Storage(
                        file = "$APP_CONFIG$/studio.usage.statistics.xml",
                        roamingType = RoamingType.DISABLED
                )
        }
)
public class ModuleUsageTracker implements ApplicationComponent, PersistentStateComponent<Element> {
    // Attribute on the root state element that holds the last send time as a decimal long.
    private static final String ATT_LAST_SEND_TIME = "last-send";

    // These names make up the XML layout: state, then group[name], module[id, totalCount,
    // first-used, last-used], version[number] and dayUsage[date, countInDay]. saveElement and
    // loadElement must use the same names or saved data will not load.
    private static final String GROUP_TAG = "group";
    private static final String MODULE_TAG = "module";
    private static final String VERSION_TAG = "version";
    private static final String DAY_USAGE_TAG = "dayUsage";

    private static final String ATT_GROUP_NAME = "name";
    private static final String ATT_MODULE_ID = "id";
    private static final String ATT_MODULE_TOTAL_COUNT = "totalCount";
    private static final String ATT_MODULE_FIRSTTIME_USED = "first-used";
    private static final String ATT_MODULE_LASTTIME_USED = "last-used";
    private static final String ATT_VERSION_NUM = "number";
    private static final String ATT_USAGE_DAY = "date";
    private static final String ATT_USAGE_COUNT_IN_DAY = "countInDay";

    @Nullable
    @Override
    public Element getState() {

        // The root is rebuilt from the manager on each call, so the saved file reflects the
        // current in-memory counts instead of merging with older file contents.
        Element state = new Element("state");
        ModuleStatisticsManager manager = ModuleStatisticsManager.getInstance();

        for (String group : manager.getModuleGroups()) {

            Element groupElement = new Element(GROUP_TAG);
            groupElement.setAttribute(ATT_GROUP_NAME, group);

            for (ModuleDescriptor moduleDescriptor : manager.getModuleDescriptorsByGroup(group)) {

                Element moduleElement = new Element(MODULE_TAG);
                saveElement(moduleElement, moduleDescriptor);
                groupElement.addContent(moduleElement);
            }

            state.addContent(groupElement);
        }

        // Stored as a decimal string; loadState parses it back and falls back to 0 if it is
        // missing or not a number.
        state.setAttribute(ATT_LAST_SEND_TIME, String.valueOf(manager.getLastSendTime()));
        return state;
    }

    // Copies the four scalar counters to attributes, then adds one version child per key of the
    // version map, each with one dayUsage child per day entry. For example, a map {"1.0": {"d1":
    // 3}} becomes version number="1.0" containing dayUsage date="d1" countInDay="3".
    private void saveElement(Element targetElement, ModuleDescriptor moduleDescriptor) {

        targetElement.setAttribute(ATT_MODULE_ID, String.valueOf(moduleDescriptor.getModuleId()));
        targetElement.setAttribute(ATT_MODULE_TOTAL_COUNT, String.valueOf(moduleDescriptor.getTotalUsageCounts()));
        targetElement.setAttribute(ATT_MODULE_FIRSTTIME_USED, String.valueOf(moduleDescriptor.getFirstTimeUsed()));
        targetElement.setAttribute(ATT_MODULE_LASTTIME_USED, String.valueOf(moduleDescriptor.getLastTimeUsed()));

        for (Map.Entry<String, Map<String, Long>> dayUsage : moduleDescriptor.getVersionDayUsageMap().entrySet()) {
            Element versionElement = new Element(VERSION_TAG);
            versionElement.setAttribute(ATT_VERSION_NUM, dayUsage.getKey());

            for (Map.Entry<String, Long> dayCount : dayUsage.getValue().entrySet()) {
                Element dayCountElement = new Element(DAY_USAGE_TAG);
                dayCountElement.setAttribute(ATT_USAGE_DAY, dayCount.getKey());
                dayCountElement.setAttribute(ATT_USAGE_COUNT_IN_DAY, String.valueOf(dayCount.getValue()));
                versionElement.addContent(dayCountElement);
            }

            targetElement.addContent(versionElement);
        }
    }

    @Override
    public void loadState(Element state) {

        // Only direct group children of the root are read; any other content is ignored.
        List<Element> groupList = state.getChildren(GROUP_TAG);

        ModuleStatisticsManager manager = ModuleStatisticsManager.getInstance();

        for (Element groupElement : groupList) {
            String groupName = groupElement.getAttributeValue(ATT_GROUP_NAME);

            for (Element moduleElement : groupElement.getChildren(MODULE_TAG)) {
                String moduleId = moduleElement.getAttributeValue(ATT_MODULE_ID);
                // Looks up a descriptor already registered with the manager under this group and
                // id; a stored module the manager does not know yields null.
                ModuleDescriptor moduleDescriptor = manager.getModuleDescriptor(groupName, moduleId);

                // An unknown module is logged and skipped, so one stale entry does not stop the
                // remaining modules from loading.
                if (moduleDescriptor == null) {
                    StudioManager.getInstance().getStudioLogger().warn(ModuleUsageTracker.class,
                            IntelliJStudioBundle.get("statistics.module.tracker.error", groupName, moduleId));
                    continue;
                }

                loadElement(moduleDescriptor, moduleElement);
            }
        }

        long lastSendTime;
        try {
            // getAttributeValue gives null when the attribute is absent, and Long.parseLong(null)
            // throws NumberFormatException, so a missing value and a malformed value both reset
            // the time to 0.
            lastSendTime = Long.parseLong(state.getAttributeValue(ATT_LAST_SEND_TIME));
        } catch (NumberFormatException e) {
            lastSendTime = 0;
        }
        manager.setLastSendTime(lastSendTime);
    }

    // A counter attribute that is absent defaults to 0. One that is present goes straight to
    // Long.parseLong, so it must hold a valid long.
    private void loadElement(ModuleDescriptor moduleDescriptor, Element moduleElement) {

        String count = moduleElement.getAttributeValue(ATT_MODULE_TOTAL_COUNT);
        String firstTime = moduleElement.getAttributeValue(ATT_MODULE_FIRSTTIME_USED);
        String lastTime = moduleElement.getAttributeValue(ATT_MODULE_LASTTIME_USED);

        moduleDescriptor.setTotalUsageCounts(count == null ? 0 : Long.parseLong(count));
        moduleDescriptor.setFirstTimeUsed(firstTime == null ? 0 : Long.parseLong(firstTime));
        moduleDescriptor.setLastTimeUsed(lastTime == null ? 0 : Long.parseLong(lastTime));

        for (Element versionElement : moduleElement.getChildren(VERSION_TAG)) {

            String studioVersion = versionElement.getAttributeValue(ATT_VERSION_NUM);
            // The version is set on the descriptor before its day entries are recorded under that
            // same version key.
            moduleDescriptor.setStudioVersion(studioVersion);

            for (Element dayUsageElement : versionElement.getChildren(DAY_USAGE_TAG)) {
                String usageDay = dayUsageElement.getAttributeValue(ATT_USAGE_DAY);
                String usageCount = dayUsageElement.getAttributeValue(ATT_USAGE_COUNT_IN_DAY);
                // A missing countInDay attribute is stored as 0 for that day; a present value must
                // parse as a long.
                moduleDescriptor.setDayUsage(studioVersion, usageDay, usageCount == null ? 0 : Long.parseLong(usageCount));
            }
        }
    }

    @Override
    public void initComponent() {

    }

    @Override
    public void disposeComponent() {

    }

    @NotNull
    @Override
    public String getComponentName() {
        // The same string as the name in the @State annotation above.
        return "StudioModuleUsageStatistics";
    }
}
