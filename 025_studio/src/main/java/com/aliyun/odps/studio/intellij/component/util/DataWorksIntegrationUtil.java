/*
 * Saves and restores a per-file record of the last sync with a base project as JSON in IntelliJ
 * virtual-file attributes, and builds two small helpers for function content and URL
 * notifications. writeCheckPoint fills a BaseSavedRecord and serializes it into the chosen
 * attribute, and readCheckPoint parses that attribute back, so both sides must use the same
 * attribute constant for a given file. Only files with a VFS id can hold attributes; other files
 * are skipped. I/O failures are logged as warnings and never thrown to the caller.
 */
package com.aliyun.odps.studio.intellij.component.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.integration.base.entity.BaseSavedRecord;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.integration.base.service.BaseSyncService;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.openapi.vfs.newvfs.FileAttribute;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.List;

public class DataWorksIntegrationUtil {
    /**
     * Three separate attribute slots, each at version 1, so one file can keep an independent
     * record for each kind of synced item.
     */
    public static final FileAttribute BASE_CHECK_POINT = new FileAttribute("odps_d2_check_point", 1, false);
    public static final FileAttribute BASE_RESOURCE_CHECK_POINT = new FileAttribute("odps_d2_resource_check_point", 1,
            false);
    public static final FileAttribute BASE_FUNCTION_CHECK_POINT = new FileAttribute("odps_d2_function_check_point", 1,
            false);

    public static BaseSavedRecord readCheckPoint(VirtualFile virtualFile, FileAttribute fileAttribute) {
        BaseSavedRecord baseCheckPoint = null;
        try {
            if (virtualFile instanceof VirtualFileWithId) {
                // Reached only for files with a VFS id; otherwise the method returns null, as it
                // also does after a logged IOException.
                String baseCheckPointStr = VfsUtilEx.readVFSAttribute(virtualFile, fileAttribute);
                baseCheckPoint = JSON.parseObject(baseCheckPointStr, BaseSavedRecord.class);
            }
        } catch (IOException e) {
            StudioManager.getInstance().getStudioLogger().warn(DataWorksIntegrationUtil.class,
                    "Get last synced base record failed", e);
        }
        return baseCheckPoint;
    }

    public static void writeCheckPoint(VirtualFile virtualFile, FileAttribute fileAttribute,
                                       BaseSyncProject baseProject,
                                       NodeType nodeType,
                                       BaseSyncService.SyncType syncType,
                                       String targetFolder,
                                       String targetFile) {
        try {
            // A null project or a file without an id writes nothing and leaves any earlier record
            // in place.
            if (baseProject != null && virtualFile instanceof VirtualFileWithId) {
                BaseSavedRecord record = new BaseSavedRecord();
                record.setAccessAkAccount(baseProject.getBaseAccount().getName());
                record.setBaseProjectID(baseProject.getProjectId());
                record.setNodeType(nodeType);
                record.setTargetFolder(targetFolder);
                record.setTargetFile(targetFile);
                record.setSyncType(syncType);
                String json = JSON.toJSONString(record);
                VfsUtilEx.writeVFSAttribute(virtualFile, fileAttribute, json);
            }
        } catch (IOException e) {
            StudioManager.getInstance().getStudioLogger().warn(DataWorksIntegrationUtil.class,
                    "Save last synced base record failed", e);
        }
    }

    public static String getBaseFunctionContent(String name, String mainClass, List<String> dependencyList) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        jsonObject.put("className", mainClass);
        // Dependencies are stored as one comma-separated string, not as a JSON array.
        jsonObject.put("resources", StringUtil.join(",", dependencyList));
        return jsonObject.toJSONString();
    }

//    opens the given url in the browser
    public static StudioUI.StudioNotificationsListener buildUrlNotificationListener(String url) {
        // The listener opens the given url; a failure to open it is logged.
        return () -> {
            try {
                // Without desktop support the browser cannot be launched, so this case only logs a
                // warning.
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().browse(new URI(url));
                } else {
                    StudioManager.getInstance().getStudioLogger().warn(DataWorksIntegrationUtil.class, "sorry, " +
                            "browser is not " +
                            "supportable");
                }
            } catch (Exception e) {
                // Catches any exception, including a malformed url or an unsupported browse
                // action, so the listener never throws to the code that fires it.
                StudioManager.getInstance().getStudioLogger().warn(DataWorksIntegrationUtil.class, String.format(
                        "Open " +
                        "url :[%s] failed.", url), e);
            }
        };
    }
}
