/*
 * An IntelliJ action that sends one script file to a remote node through a dialog, shown only when
 * a chain of file-type handlers maps the selected file to a NodeType and the sync setting is on.
 * When the action runs and nobody is logged in, it registers an account listener and starts a
 * login, then continues once a StudioUserAccount is added; otherwise it continues at once with the
 * current login credentials. Accounts whose login type is not ALI_WORK get a warning instead of
 * the dialog. The dialog is prefilled from a checkpoint stored as JSON in a VFS file attribute, or
 * from a default record built from the file's folder path, and its OK button hands off to
 * SyncNodeToBaseController. The project field is shared state: update and actionPerformed
 * overwrite it, and getNodeType and genDefaultBaseRecord read it.
 */
package com.aliyun.odps.studio.intellij.integration.base.sync;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.studio.account.AccountChangeListener;
import com.aliyun.odps.studio.account.OdpsAccount;
import com.aliyun.odps.studio.account.OdpsAkAccount;
import com.aliyun.odps.studio.account.StudioUserAccount;
import com.aliyun.odps.studio.account.controller.OdpsAccountManager;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.account.LoginUtil;
import com.aliyun.odps.studio.account.model.LoginType;
import com.aliyun.odps.studio.integration.base.entity.BaseSavedRecord;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.integration.base.service.BaseSyncService;
import com.aliyun.odps.studio.intellij.component.util.CompilerSettingUtil;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.component.util.VfsUtilEx;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.intellij.integration.account.StudioLoginAction;
import com.aliyun.odps.studio.intellij.integration.base.SyncBaseNodePanel;
import com.aliyun.odps.studio.intellij.integration.base.diff.SyncNodeToBaseController;
import com.aliyun.odps.studio.option.CompilerSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.openapi.vfs.newvfs.FileAttribute;

import java.awt.EventQueue;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

public class SyncNodeToBaseAction extends AnAction {
    /**
     * Matched against the whole parent path; both leading groups are greedy, so the last type
     * folder that still lets the rest match wins, e.g. "/a/scripts/p/workflow/q/manualtask" gives
     * group 2 "manualtask" and group 4 null, while "/a/scripts/p/workflow/x/y" gives group 2
     * "workflow" and group 4 "x/y".
     */
    private static final Pattern FOLDER_PARSE_PATTERN = Pattern
        .compile("[\\s\\S]*/scripts/([\\s\\S]*)/(workflow|temporary_query|manualtask)(/([\\s\\S]*))?");

    /**
     * 存放上次checkpoint的地方
     */
    public static final FileAttribute BASE_CHECK_POINT = new FileAttribute("odps_d2_check_point", 1, false);

    /**
     * Static, so shared by every instance; getNodeType asks handlers in insertion order and the
     * first non-null answer wins, so handlers added later run after the built-in one.
     */
    private static List<FileTypeHandler> handlers = new ArrayList<>();

    /**
     * Must be set before getNodeType is called, since getNodeType returns null when it is null.
     */
    private Project project;

    static {
        // Shell files are recognised by extension alone; for ODPS script files the compiler submit
        // mode decides, SCRIPT giving ODPSSCRIPT and any other mode ODPSQL.
        handlers.add((project, virtualFile) -> {
            if (virtualFile != null && NodeType.SHELL.getExtension().equals(virtualFile.getExtension())) {
                return NodeType.SHELL;
            }
            if (ConfigUtil.isSourceOdpsScriptFile(project, virtualFile)) {
                CompilerSettings.SubmitMode submitMode = CompilerSettingUtil.readCompilerModeFromVirtualFile(virtualFile);
                switch (submitMode) {
                    case SCRIPT:
                        return NodeType.ODPSSCRIPT;
                    case STATEMENT:
                        return NodeType.ODPSQL;
                    default:
                        return NodeType.ODPSQL;
                }
            }
            return null;
        });
    }

    @Override
    public void update(AnActionEvent e) {
        // Stored first because getNodeType reads this field and returns null without it.
        project = e.getProject();
        NodeType nodeType = getNodeType(e);
        if (nodeType == null) {
            e.getPresentation().setEnabledAndVisible(false);
            return;
        }
        e.getPresentation().setText(IntelliJStudioBundle.get("action.SyncNodeToD2.text"));
        e.getPresentation().setEnabledAndVisible(true);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        project = e.getProject();
        // Captured so the deferred login callback can restore this event's project even if update
        // has replaced the field meanwhile.
        Project eventProject = project;
        NodeType nodeType = getNodeType(e);
        if (nodeType == null) {
            e.getPresentation().setEnabledAndVisible(false);
            return;
        }
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.INTEGRATION_D2_SYNC_NODE);
        VirtualFile file = e.getData(PlatformDataKeys.VIRTUAL_FILE);

        //如果未登录
        if (!LoginUtil.isLogin()){
            //登录监听器
            AccountChangeListener changeListener = new AccountChangeListener() {
                @Override
                public void accountAdded(OdpsAccount account) {
                    //登录成功的后续操作
                    SwingUtilities.invokeLater(() -> {
                        // Only a StudioUserAccount is handled; the listener unregisters itself
                        // only in this branch, so other added account types leave it registered.
                        if (account instanceof StudioUserAccount) {
                            if (((StudioUserAccount) account).getLoginType() != LoginType.ALI_WORK) {
                                showForbidNotification();
                            } else {
                                SyncNodeToBaseAction.this.project = eventProject;
                                synNodeToBase(file, ((StudioUserAccount) account).convertToAkAccount(), nodeType);
                            }
                            //登录成功后移除登录监听器
                            OdpsAccountManager.getInstance().listeners.remove(this);
                        }

                    });
                }

                @Override
                public void accountDeleted(OdpsAccount account) {

                }

                @Override
                public void accountUpdated(OdpsAccount oldValue, OdpsAccount newValue) {

                }

                @Override
                public void defaultAccountChanged(OdpsAccount oldValue, OdpsAccount newValue) {

                }
            };
            //添加登录监听器到管理中心
            OdpsAccountManager.getInstance().listeners.add(changeListener);
            //启动登录操作
            new StudioLoginAction(() -> {
                // This callback given to StudioLoginAction also unregisters the listener, the
                // second place that removes it.
                OdpsAccountManager.getInstance().listeners.remove(changeListener);
            }).actionPerformed(e);
        } else {
            // Already logged in: the account is fetched by its fixed name and cast, and
            // credentials come from LoginUtil rather than from converting this account.
            StudioUserAccount userAccount = (StudioUserAccount) OdpsAccountManager.getInstance().getAccountByName(
                "STUDIO_USER_ACCOUNT");
            if (userAccount.getLoginType() != LoginType.ALI_WORK) {
                showForbidNotification();
            } else {
                synNodeToBase(file, LoginUtil.getLoginAk(), nodeType);
            }
        }
    }

    /**
     * On the event dispatch thread the bundle message is shown directly; from any other thread the
     * warning is queued on the event queue with a fixed English text instead.
     */
    public static void showForbidNotification() {
        if (SwingUtilities.isEventDispatchThread()) {
            StudioUIManager.getInstance().getUI().showWarnNotifications("Warnning",
                StudioBundle.msg("odps.project.action.aliyunUser.forbid.message"), "", null);
        } else {
            EventQueue.invokeLater(
                () -> {
                    StudioUIManager.getInstance().getUI().showWarnNotifications("Warnning",
                        "Public network user can't use current operation.", "", null);
                }
            );
        }
    }

    /**
     * Opens the sync dialog; genDefaultBaseRecord returns null when the file has no ODPS project,
     * so the panel can receive a null record.
     */
    private void synNodeToBase(VirtualFile file, OdpsAkAccount akAccount, NodeType nodeType) {
        // Captured for the OK handler, which runs later, after the field may have changed.
        Project syncProject = project;
        BaseSavedRecord baseCheckPoint = readCheckPoint(file);
        if (baseCheckPoint == null) {
            baseCheckPoint = genDefaultBaseRecord(file, akAccount, nodeType);
        }

        SyncBaseNodePanel syncBaseNodePanel = new SyncBaseNodePanel(akAccount, nodeType, baseCheckPoint, false);

        DialogBuilder dialog = new DialogBuilder()
            .centerPanel(syncBaseNodePanel).title(StudioBundle.msg("odps.integrate.d2.sync.syncNode.title"));
        dialog.setOkOperation(() -> {
            // Failed validation returns without closing, so the dialog stays open for correction.
            if (!syncBaseNodePanel.verifyInput()) {
                return;
            }

            //只允许同步单个节点类型，其余情况视为非法输入
            if (CollectionsUtil.isEmpty(syncBaseNodePanel.getNodeTypes())
                || syncBaseNodePanel.getNodeTypes().size()
                    != 1) {
                // Exactly one node type is accepted; any other count is logged and thrown from the
                // OK handler, and the dialog is not closed.
                StudioManager.getInstance().getStudioLogger().warn(SyncNodeToBaseAction.class,
                    "sync node to base failed, illegal nodeType's size. ");
                throw new IllegalArgumentException("sync node to base failed, illegal nodeType's size. ");
            }

            SyncNodeToBaseController syncNodeToBaseController = new SyncNodeToBaseController(syncBaseNodePanel, syncProject, file);
            syncNodeToBaseController.syncNode();

            // Closed with exit code 0 only after syncNode has returned.
            dialog.getDialogWrapper().close(0);
        });
        dialog.setHelpId(StudioHelpManagerImpl.HelpID.SYNC_BASE_NODE.getHelpId());
        dialog.show();
    }

    /**
     * Builds the fallback checkpoint: the account name, the project's base project ID, the given
     * node type and WORK_FLOW as the default sync type, which a matching folder path overrides.
     */
    private BaseSavedRecord genDefaultBaseRecord(VirtualFile file, OdpsAkAccount akAccount, NodeType nodeType) {
        StudioOdpsProject studioOdpsProject = ConfigUtil.getFileOdpsProject(project, file);
        if (studioOdpsProject == null) {
            return null;
        }
        BaseSavedRecord baseCheckPoint = new BaseSavedRecord();

        baseCheckPoint.setAccessAkAccount(akAccount.getAccountName());
        baseCheckPoint.setBaseProjectID(studioOdpsProject.getServiceProject().getBaseProject());
        baseCheckPoint.setNodeType(nodeType);
        baseCheckPoint.setSyncType(BaseSyncService.SyncType.WORK_FLOW);

        if (file.getParent().exists()) {
            String filePath = file.getParent().getPath();
            Matcher matcher = FOLDER_PARSE_PATTERN.matcher(filePath);
            // With no match the sync type stays WORK_FLOW and no target folder is set.
            if (matcher.matches()) {
                String savedName = matcher.group(2);
                BaseSyncService.SyncType syncType = BaseSyncService.SyncType.asSyncType(savedName);
                baseCheckPoint.setSyncType(syncType);
                // Target folder is the sync type's folder name plus "/", then the optional subpath
                // plus "/", e.g. parent "/x/scripts/p/temporary_query/a/b" gives the folder name
                // for "temporary_query" followed by "/a/b/".
                String targetFolder = syncType.getFolderName() + "/";
                if (matcher.group(4) != null) {
                    targetFolder += matcher.group(4) + "/";
                }
                baseCheckPoint.setTargetFolder(targetFolder);
            }
        }

        return baseCheckPoint;
    }

    private NodeType getNodeType(AnActionEvent e) {
        // When the sync setting is off, no node type is reported, which hides the action in update
        // and stops actionPerformed.
        if (!StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isSyncD2Enabled()) {
            return null;
        }

        VirtualFile file = e.getData(PlatformDataKeys.VIRTUAL_FILE);

        if (file == null || project == null) {
            return null;
        }
        // A handler returning null passes the file on to the next one; no match at all yields
        // null.
        for (FileTypeHandler handler : handlers) {
            NodeType nodeType = handler.getNodeType(project, file);
            if (nodeType != null) {
                return nodeType;
            }
        }
        return null;
    }

    /**
     * Only VirtualFileWithId files carry attributes, so any other file yields null; an IOException
     * is logged and also yields null.
     */
    public static BaseSavedRecord readCheckPoint(VirtualFile virtualFile) {
        try {
            if (virtualFile instanceof VirtualFileWithId) {
                String baseCheckPointStr = VfsUtilEx.readVFSAttribute(virtualFile, BASE_CHECK_POINT);
                return JSON.parseObject(baseCheckPointStr, BaseSavedRecord.class);
            }
        } catch (IOException e) {
            StudioManager.getInstance().getStudioLogger().warn(SyncNodeToBaseAction.class,
                "Get last synced base record failed" + e.getMessage());
        }
        return null;
    }

    /**
     * A null record or a file without an ID is skipped silently; the whole record is serialized,
     * replacing any earlier value, and an IOException is only logged.
     */
    public static void writeCheckPoint(VirtualFile virtualFile, BaseSavedRecord checkPointEntity) {
        try {
            if (checkPointEntity != null && virtualFile instanceof VirtualFileWithId) {
                String gsonStr = JSON.toJSONString(checkPointEntity);
                VfsUtilEx.writeVFSAttribute(virtualFile, BASE_CHECK_POINT, gsonStr);
            }
        } catch (IOException e) {
            StudioManager.getInstance().getStudioLogger().warn(SyncNodeToBaseAction.class,
                "Save last synced record failed" + e.getMessage());
        }
    }

    /**
     * Produces a JSON object with keys name, className and resources, where resources is the
     * dependency list joined by StringUtil.join with a comma as separator.
     */
    public static String getBaseFunctionContent(String name, String mainClass, List<String> dependencyList) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        jsonObject.put("className", mainClass);
        jsonObject.put("resources", StringUtil.join(",", dependencyList));
        return jsonObject.toJSONString();
    }

    /**
     * Implementations return null for files they do not handle, so the next handler in the chain
     * is tried.
     */
    public interface FileTypeHandler {
        NodeType getNodeType(Project project, VirtualFile virtualFile);
    }

    /**
     * Appends to the shared static list, so the handler applies to every instance and runs after
     * those added before it.
     */
    public static void addFileTypeHandler(FileTypeHandler handler) {
        handlers.add(handler);
    }

    /**
     * Returns the project last stored by update, actionPerformed or the login callback; it is null
     * before any event has set it.
     */
    public Project getProject() {
        return project;
    }
}
