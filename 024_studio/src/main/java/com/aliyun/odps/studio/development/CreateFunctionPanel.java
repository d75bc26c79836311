/*
 * Swing form that collects what is needed to create a function: the target project, the function
 * name, one or more resources and a main class, plus a force-update flag and an optional sync
 * target. Choosing a project reloads the resource list and empties the class combo. Selecting
 * resources reads each one and fills the combo with the class names found in JAR or PY resources,
 * once every selected resource has reported back. Validation messages and loading errors share one
 * label, and the calling dialog reads the getters after validateInput returns true.
 */
package com.aliyun.odps.studio.development;

import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.Resources;
import com.aliyun.odps.studio.integration.account.LoginUtil;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.ui.LabelAndCombo;
import com.aliyun.odps.studio.component.ui.LabelAndList;
import com.aliyun.odps.studio.component.ui.LabelAndValue;
import com.aliyun.odps.studio.component.ui.ProjectChoosePanel;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.integration.base.service.BaseSyncService;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.ServiceProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsResource;
import com.aliyun.odps.utils.StringUtils;

import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

public class CreateFunctionPanel extends JPanel {

    private ProjectExplorer projectExplorer;
    /**
     * Extra jar paths handed to OdpsJavaUtil when a JAR resource is scanned for main class names.
     */
    private List<String> udfJars;
    private ProjectChoosePanel projectChoosePanel;
    private LabelAndValue functionName = new LabelAndValue(StudioBundle.msg("function.name.label"), "",
            BoxLayout.class);
    private LabelAndList usingResources = new LabelAndList(StudioBundle.msg("function.resource.label"),
            BoxLayout.class);
    private LabelAndCombo mainClassCombo = new LabelAndCombo(StudioBundle.msg("function.class.label"), null,
            BoxLayout.class);
    private JCheckBox forceUpdate = new JCheckBox(StudioBundle.msg("force.update.label"));
    private JLabel validateMsg = new JLabel("");
    /**
     * Set once in initForm from the sync setting and the login state. When false the sync panel is
     * never added, though the sync getters still read from it.
     */
    private boolean isD2Login = false;
    private BasePathChoosePanel baseFunctionPanel = new BasePathChoosePanel(StudioBundle.msg("odps.integrate.d2.sync.target.folderOrFile"));

    public CreateFunctionPanel(ProjectExplorer projectExplorer, List<String> udfJars) {
        this.projectExplorer = projectExplorer;
        this.udfJars = udfJars;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        initForm();
    }

    private void initForm() {
        projectChoosePanel = new ProjectChoosePanel(projectExplorer);
        add(projectChoosePanel);
        add(functionName);
        add(usingResources);
        add(mainClassCombo);

        JPanel updatePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        forceUpdate.setSelected(true);
        updatePanel.add(forceUpdate);
        add(updatePanel);
        isD2Login = StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isSyncD2Enabled() && LoginUtil.isLogin();
        if (isD2Login) {
            add(baseFunctionPanel);
        }
        JPanel validateMsgPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        validateMsgPanel.add(validateMsg);
        add(validateMsgPanel);

        initListener();

        // Loads resources and the sync project for whatever project the chooser holds at start;
        // with no project both stay empty until one is selected.
        StudioOdpsProject odpsProject = getStudioOdpsProject();
        if (odpsProject != null) {
            // initial resources
            initResourceByProject(odpsProject.getServiceProject());
            // initial D2 project select box
            resetD2Project(odpsProject.getServiceProject());
        }
        // Sizes the combo like the name field and makes it editable, so a class name can be typed
        // when none is detected.
        mainClassCombo.getCombo().setPreferredSize(functionName.getPreferredSize());
        mainClassCombo.getCombo().setEditable(true);
    }

    private void initListener() {
        projectChoosePanel.addItemListener(event -> {
            // Only SELECTED events reload, so the DESELECTED event for the previous project does
            // not trigger a second load.
            if (event.getStateChange() == ItemEvent.SELECTED) {
                // init resources
                initResourceByProject((ServiceProject) event.getItem());
                // init d2 project select box
                resetD2Project((ServiceProject) event.getItem());
            }
        });

        usingResources.getList().addListSelectionListener(e -> {
            // Skips intermediate events while a selection is still being dragged, so resources are
            // scanned once per finished selection.
            if (!e.getValueIsAdjusting()) {
                JList source = (JList) e.getSource();
                List<String> rsNames = source.getSelectedValuesList();
                StudioOdpsProject odpsProject = getStudioOdpsProject();
                initMainClassByResource(odpsProject, rsNames);
            }
        });
    }

    /**
     * Replaces the resource list for the chosen project and empties the class combo, since nothing
     * is selected in the new list. An empty project shows a no-resource message; otherwise earlier
     * messages are cleared.
     */
    private void initResourceByProject(ServiceProject serviceProject) {
        StudioOdpsProject odpsProject = StudioManager.getInstance().getStudioOdpsProjects().get(serviceProject);
        Collection<String> resources = odpsProject.getResourceNames();
        usingResources.setModel(resources.toArray());
        if (resources.isEmpty()) {
            setErrorMsg(StudioBundle.msg("function.validate.noResource", odpsProject.getName()));
        } else {
            setErrorMsg("");
        }
        initMainClassByResource(odpsProject, null);
    }

    /**
     * Scans each selected resource for candidate class names and fills the combo once all of them
     * have reported. A null or empty selection empties the combo at once.
     */
    private void initMainClassByResource(StudioOdpsProject odpsProject, List<String> rsNames) {
        if (rsNames == null || rsNames.isEmpty()) {
            initMainClassCombo(null);
            return;
        }

        // Counts the resources still outstanding; each success or error callback decrements it.
        // For example, three selected resources start it at 3, and only the callback that brings
        // it to 0 fills the combo.
        final AtomicInteger indicator = new AtomicInteger(rsNames.size());
        Resources resources = odpsProject.getResources();
        // Synchronized because callbacks add to it as they finish. The TreeSet drops class names
        // found in more than one resource and keeps the names ordered.
        final Set<String> allMainClasses = Collections.synchronizedSet(new TreeSet<>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Names under the examples package sort after every other name, and the rest use
                // plain string order. For example, com.x.A comes before com.aliyun.odps.examples.B
                // even though 'a' sorts before 'x'.
                boolean b1 = o1.startsWith("com.aliyun.odps.examples");
                boolean b2 = o2.startsWith("com.aliyun.odps.examples");
                if (b1 && !b2) {
                    return 1;
                } else if (!b1 && b2) {
                    return -1;
                } else {
                    return o1.compareTo(o2);
                }
            }
        }));
        for (String rsName : rsNames) {
            Resource resource = resources.get(rsName);
            StudioOdpsResource sor = new StudioOdpsResource(resource, odpsProject.getMeta());
            // The listener runs when the resource fetch ends. A null result adds nothing but still
            // counts as finished.
            sor.async(false, new AsyncFinishListener<Resource>() {
                @Override
                public void taskFinished(Resource result) {
                    if (result != null) {
                        String[] mainClasses = null;
                        // A JAR resource can yield several class names; a PY resource yields at
                        // most one class path.
                        if (Resource.Type.JAR.equals(resource.getType())) {
                            mainClasses = OdpsJavaUtil.getMainClassNames(resource.getLocalPath(), udfJars);
                        } else if (Resource.Type.PY.equals(resource.getType())) {
                            String classPath = OdpsPythonUtil.getClassPath(resource.getLocalPath());
                            if (classPath != null) {
                                mainClasses = new String[]{classPath};
                            }
                        }
                        if (mainClasses != null && mainClasses.length > 0) {
                            Collections.addAll(allMainClasses, mainClasses);
                        }
                    }
                    oneResourceFinished(indicator, allMainClasses);
                }

                @Override
                public void taskError(Exception e) {
                    // An error on one resource shows its message but still counts down, so the
                    // combo is filled from the resources that succeeded.
                    setErrorMsg(e.getMessage());
                    oneResourceFinished(indicator, allMainClasses);
                }
            });
        }
    }

    private void initMainClassCombo(Object[] mainClasses) {
        // Defers the model change to the Swing event queue, so it is applied on the event thread
        // whichever thread calls this method.
        EventQueue.invokeLater(() -> {
            if (mainClasses != null && mainClasses.length > 0) {
                mainClassCombo.setModel(new DefaultComboBoxModel(mainClasses), true);
            } else {
                mainClassCombo.setModel(new DefaultComboBoxModel(new String[0]), true);
            }
            // Index -1 leaves nothing selected, so getMainClass returns null until the user picks
            // or types a class.
            mainClassCombo.getCombo().setSelectedIndex(-1);
        });
    }

    /**
     * Only the call that takes the count to zero updates the combo. It fills the combo with the
     * collected names, or empties it if none were found.
     */
    private void oneResourceFinished(AtomicInteger finishIndicator, Set<String> mainClasses) {
        if (finishIndicator.decrementAndGet() == 0) {
            if (mainClasses != null && mainClasses.size() > 0) {
                initMainClassCombo(mainClasses.toArray());
            } else {
                initMainClassCombo(null);
            }
        }
    }

    /**
     * Does nothing unless sync was active at construction. Otherwise it points the sync panel at
     * the project and marks the node as a function.
     */
    private void resetD2Project(ServiceProject serviceProject) {
        if (isD2Login) {
            baseFunctionPanel.resetD2Project(serviceProject);
            baseFunctionPanel.setNodeType(NodeType.FUNCTION);
        }
    }

    /**
     * Checks in a fixed order and reports only the first problem: project, main class, function
     * name, selected resources, then the name's syntax via OdpsUtil.validateName. A blank message
     * means valid. The label is set either way, so a pass clears earlier errors.
     */
    public boolean validateInput() {
        String msg;
        if (getStudioOdpsProject() == null) {
            msg = StudioBundle.msg("function.validate.odpsProject");
        } else if (StringUtil.isNullOrEmpty(getMainClass())) {
            msg = StudioBundle.msg("function.validate.mainClass");
        } else if (StringUtil.isNullOrEmpty(getFunctionName())) {
            msg = StudioBundle.msg("function.validate.functionName");
        } else if (getDependencyList().isEmpty()) {
            msg = StudioBundle.msg("function.validate.usingResource");
        } else {
            msg = OdpsUtil.validateName(getFunctionName());
        }

        setErrorMsg(msg);
        return StringUtil.isBlank(msg);
    }

    public StudioOdpsProject getStudioOdpsProject() {
        return projectChoosePanel.getStudioOdpsProject();
    }

    public String getMainClass() {
        // The combo is editable, so this can be typed text as well as a detected class.
        return (String) mainClassCombo.getCombo().getSelectedItem();
    }

    public String getFunctionName() {
        return functionName.getValue();
    }

    public List<String> getDependencyList() {
        return usingResources.getSelected();
    }

    public void setErrorMsg(String msg) {
        // A blank or null message clears the label instead of showing an empty error.
        if (StringUtils.isNotBlank(msg)) {
            validateMsg.setText(StringUtil.wrapErrorHtml(msg));
        } else {
            validateMsg.setText("");
        }
    }

    public boolean isForceUpdate() {
        return forceUpdate.isSelected();
    }

    public BaseSyncProject getBaseSyncProject() {
        return baseFunctionPanel.getD2Project();
    }

    public BaseSyncService.SyncType getSyncType() {
        return baseFunctionPanel.getSyncType();
    }

    public boolean isChooseFolder() {
        return baseFunctionPanel.isFolder();
    }

    public String getSyncD2Folder() {
        return baseFunctionPanel.getD2Folder();
    }

    public String getD2FileName() {
        String d2FileName = baseFunctionPanel.getFileName();
        // Falls back to the function name when no sync file name is given.
        return StringUtil.isNotBlank(d2FileName) ? d2FileName : getFunctionName();
    }

}
