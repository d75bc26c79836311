/*
 * Swing form for a one-step deploy of a local resource file and, for function types, a function
 * that uses it. The constructor builds the fields the DevType needs, attaches the project
 * listener, and then fills values from the file path, the main class, an optional saved deploy
 * record and the sync checkpoints. Changing the project reloads the additional resource list and,
 * when sync is active, the sync projects. The caller reads the getters after validateInput
 * succeeds.
 */
package com.aliyun.odps.studio.development;

import com.aliyun.odps.studio.integration.account.LoginUtil;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.ui.LabelAndList;
import com.aliyun.odps.studio.component.ui.LabelAndValue;
import com.aliyun.odps.studio.component.ui.ProjectChoosePanel;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.base.entity.BaseSavedRecord;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.integration.base.service.BaseSyncService;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.ServiceProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.utils.StringUtils;

import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.Collection;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DevOneStepPanel extends JPanel {
    private ProjectChoosePanel projectChoosePanel;
    private LabelAndValue resourceFile = new LabelAndValue(StudioBundle.msg("resource.file.label"), "",
            BoxLayout.class);
    private LabelAndValue resourceName = new LabelAndValue(StudioBundle.msg("resource.name.label"), "",
            BoxLayout.class);
    private LabelAndList additionalResources = new LabelAndList(StudioBundle.msg("function.additional.resource"),
            BoxLayout.class);
    private LabelAndValue mainClass = new LabelAndValue(StudioBundle.msg("function.class.label"), "",
            BoxLayout.class);
    private LabelAndValue functionName = new LabelAndValue(StudioBundle.msg("function.name.label"), "",
            BoxLayout.class);
    private JCheckBox forceUpdate = new JCheckBox(StudioBundle.msg("force.update.label"));
    private JLabel validateMsg = new JLabel("");
    private ProjectExplorer projectExplorer;
    /**
     * Decides which fields exist. Function types get additional resources, a main class and a
     * function name; PYTHON_UDF also gets a resource sync panel when sync is active.
     */
    private DevType type;
    /**
     * Set once in initForm. Both sync panels are always constructed, but they are added to the
     * form only according to this flag and the type.
     */
    private boolean isD2Login = false;
    private BasePathChoosePanel baseResourcePanel = new BasePathChoosePanel(StudioBundle.msg("odps.integrate.d2.sync.target.resourceFolder"));
    private BasePathChoosePanel baseFunctionPanel = new BasePathChoosePanel(StudioBundle.msg("odps.integrate.d2.sync.target.functionFolder"));

    public DevOneStepPanel(ProjectExplorer projectExplorer, DevType type, String resourcePath, String mainClassValue, DeploySaveRecord deploySaveRecord, BaseSavedRecord resourceCheckPoint, BaseSavedRecord functionCheckPoint) {
        this.projectExplorer = projectExplorer;
        this.type = type;
        initForm();
        initListener();
        initValue(resourcePath, mainClassValue, deploySaveRecord, resourceCheckPoint, functionCheckPoint);
    }

    private void initForm() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        projectChoosePanel = new ProjectChoosePanel(projectExplorer, false);
        add(projectChoosePanel);
        add(resourceFile);
        add(resourceName);
        // The main class is supplied by the caller and shown disabled.
        mainClass.setEnabled(false);
        if (type.isFunction()) {
            add(additionalResources);
            add(mainClass);
            add(functionName);
        }
        JPanel updatePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        forceUpdate.setSelected(true);
        updatePanel.add(forceUpdate);
        add(updatePanel);

        isD2Login = StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isSyncD2Enabled() && LoginUtil.isLogin();
        if (isD2Login) {
            // Only Python resources get their own sync target, using the node type from DevType,
            // which is PYTHON for this type.
            if (type.isPython()) {
                baseResourcePanel.setNodeType(type.getNodeType());
                add(baseResourcePanel);
            }
            if (type.isFunction()) {
                baseFunctionPanel.setNodeType(NodeType.FUNCTION);
                add(baseFunctionPanel);
            }
        }

        JPanel validateMsgPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        validateMsgPanel.add(validateMsg);
        add(validateMsgPanel);
    }

    /**
     * Defaults are set first and the saved record overrides them. For example, the path
     * /tmp/udf.jar gives the resource name udf.jar unless the record holds a resource name. The
     * function name is copied from the record even when it is null.
     */
    private void initValue(String resourcePath, String mainClassValue, DeploySaveRecord deploySaveRecord, BaseSavedRecord resourceCheckPoint, BaseSavedRecord functionCheckPoint) {
        resourceFile.setValue(resourcePath);
        resourceName.setValue(new File(resourcePath).getName());
        mainClass.setValue(mainClassValue);

        if (deploySaveRecord != null) {
            // The project is restored only when both the endpoint and the project name were saved.
            if (deploySaveRecord.getEndpoint() != null && deploySaveRecord.getProjectName() != null) {
                projectChoosePanel.setSelectedProject(new ServiceProject(deploySaveRecord.getEndpoint(), deploySaveRecord.getProjectName()));
            }
            if (deploySaveRecord.getResourceName() != null) {
                resourceName.setValue(deploySaveRecord.getResourceName());
            }
            functionName.setValue(deploySaveRecord.getFunctionName());
        }

        // Reads the project after the record may have changed it, so the resource list matches the
        // restored project.
        ServiceProject serviceProject = projectChoosePanel.getServiceProject();
        Collection<String> allResources = initAdditionalResources(serviceProject);
        if (deploySaveRecord != null && CollectionsUtil.isNotEmpty(deploySaveRecord.getAdditionalResources())
            && CollectionsUtil.isNotEmpty(allResources)) {
            // index tracks the list row because the list model was built from this same collection
            // in the same iteration order. For example, resources [a.jar, b.py, c.jar] with saved
            // [c.jar] select row 2. addSelectionInterval adds to the selection, so every saved
            // name still present is selected and names missing from the project are skipped.
            int index = 0;
            for (String resource : allResources) {
                if (deploySaveRecord.getAdditionalResources().contains(resource)) {
                    additionalResources.getList().getSelectionModel().addSelectionInterval(index, index);
                    additionalResources.getList().ensureIndexIsVisible(index);
                }
                index++;
            }
        }

        // Resets both sync panels for the current project and then applies any checkpoints. When
        // both checkpoints exist, the function checkpoint's project id is applied last.
        if (isD2Login) {
            resetD2Project(serviceProject);
            if (resourceCheckPoint != null) {
                projectChoosePanel.setProjectByD2(resourceCheckPoint.getBaseProjectID());
                this.baseResourcePanel.init(resourceCheckPoint);
            }
            if (functionCheckPoint != null) {
                projectChoosePanel.setProjectByD2(functionCheckPoint.getBaseProjectID());
                this.baseFunctionPanel.init(functionCheckPoint);
            }
        }
    }

    /**
     * Resets both panels, whether or not they were added to the form.
     */
    private void resetD2Project(ServiceProject serviceProject) {
        this.baseResourcePanel.resetD2Project(serviceProject);
        this.baseFunctionPanel.resetD2Project(serviceProject);
    }

    private void initListener() {
        projectChoosePanel.addItemListener(event -> {
            // Reacts only to SELECTED, so one project switch reloads once.
            if (event.getStateChange() == ItemEvent.SELECTED) {
                initAdditionalResources((ServiceProject) event.getItem());
                // init d2 project, function and resource
                if (isD2Login) {
                    resetD2Project((ServiceProject) event.getItem());
                }
            }
        });
    }

    /**
     * Replaces the list model with the project's resource names and returns them so initValue can
     * map saved names to rows. Returns null and leaves the list unchanged when no project is
     * chosen.
     */
    private Collection<String> initAdditionalResources(ServiceProject serviceProject) {
        if (serviceProject != null) {
            StudioOdpsProject odpsProject = StudioManager.getInstance().getStudioOdpsProjects().get(serviceProject);
            Collection<String> resources = odpsProject.getResourceNames();
            additionalResources.setModel(resources.toArray());
            return resources;
        }
        return null;
    }

    /**
     * Reports the first failing check: project, resource file, resource name, function name for
     * function types, then name syntax. The function name's syntax is checked only when the
     * resource name passes, so at most one message shows.
     */
    public boolean validateInput() {
        String msg;

        if (getStudioOdpsProject() == null) {
            msg = StudioBundle.msg("function.validate.odpsProject");
        } else if (StringUtil.isNullOrEmpty(getResourceFile())) {
            msg = StudioBundle.msg("resource.validate.filePath");
        } else if (StringUtil.isNullOrEmpty(getResourceName())) {
            msg = StudioBundle.msg("function.validate.resourceName");
        } else if (type.isFunction() && StringUtil.isNullOrEmpty(getFunctionName())) {
            msg = StudioBundle.msg("function.validate.functionName");
        } else {
            msg = OdpsUtil.validateName(getResourceName());
            if (msg == null && type.isFunction()) {
                msg = OdpsUtil.validateName(getFunctionName());
            }
        }

        if (StringUtils.isNotBlank(msg)) {
            setErrorMsg(msg);
            return false;
        }

        // A pass clears the label directly, because setErrorMsg always wraps its text.
        validateMsg.setText("");
        return true;
    }

    public StudioOdpsProject getStudioOdpsProject() {
        return projectChoosePanel.getStudioOdpsProject();
    }

    public String getResourceFile() {
        return resourceFile.getValue();
    }

    public String getResourceName() {
        return resourceName.getValue();
    }

    public List<String> getAdditionalResources() {
        return additionalResources.getSelected();
    }

    public String getFunctionName() {
        return functionName.getValue();
    }

    public boolean isForceUpdate() {
        return forceUpdate.isSelected();
    }

    public BaseSyncProject getResourceSyncProject() {
        return baseResourcePanel.getD2Project();
    }

    public NodeType getResourceNodeType() {
        return baseResourcePanel.getNodeType();
    }

    public BaseSyncService.SyncType getResourceSyncType() {
        return baseResourcePanel.getSyncType();
    }

    public boolean isResourceFolder() {
        return baseResourcePanel.isFolder();
    }

    public String getResourceD2Folder() {
        return baseResourcePanel.getD2Folder();
    }

    public String getResourceD2FileName() {
        String resourceD2FileName = baseResourcePanel.getFileName();
        // Falls back to the resource name when no sync file name is entered; getFunctionD2FileName
        // does the same with the function name.
        return StringUtil.isNotBlank(resourceD2FileName) ? resourceD2FileName : getResourceName();
    }

    public BaseSyncProject getFunctionSyncProject() {
        return baseFunctionPanel.getD2Project();
    }

    public BaseSyncService.SyncType getFunctionSyncType() {
        return baseFunctionPanel.getSyncType();
    }

    public boolean isFunctionFolder() {
        return baseFunctionPanel.isFolder();
    }

    public String getFunctionD2Folder() {
        return baseFunctionPanel.getD2Folder();
    }

    public String getFunctionD2FileName() {
        String functionD2FileName = baseFunctionPanel.getFileName();
        return StringUtil.isNotBlank(functionD2FileName) ? functionD2FileName : getFunctionName();
    }

    public void setErrorMsg(String msg) {
        validateMsg.setText(StringUtil.wrapErrorHtml(msg));
    }
}
