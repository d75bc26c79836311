/*
 * Swing form for choosing a source and a destination project, then picking which tables, functions
 * and resources to copy from one to the other. Each list offers only names that the source has and
 * the destination lacks, sorted, with synced virtual views and table-type resources left out. The
 * explorer tree's current selection seeds the two project choosers. Either chooser changing its
 * selection rebuilds all three lists, and validateInput sets the message label from the state of
 * the choosers and the three lists.
 */
package com.aliyun.odps.studio.project.explorer;

import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.studio.component.ui.LabelAndList;
import com.aliyun.odps.studio.component.ui.ProjectChoosePanel;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsResources;
import com.aliyun.odps.studio.project.odps.StudioOdpsTable;
import com.aliyun.odps.studio.project.odps.StudioOdpsTables;
import com.aliyun.odps.utils.StringUtils;

import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

public class CopyProjectPanel extends JPanel {

    /**
     * Gap in pixels between the list sections, passed to Box.createVerticalStrut.
     */
    private static final int HEIGHT = 5;

    private ProjectChoosePanel srcProjectPanel;
    private ProjectChoosePanel dstProjectPanel;

    private LabelAndList tableList = new LabelAndList(StudioBundle.msg("project.copy.table"), BoxLayout.class);

    private LabelAndList functionList = new LabelAndList(StudioBundle.msg("project.copy.function"), BoxLayout.class);

    private LabelAndList resourceList = new LabelAndList(StudioBundle.msg("project.copy.resource"), BoxLayout.class);

    /**
     * Shows the text set by setErrorMsg; an empty string means no message.
     */
    private JLabel validateMsg = new JLabel("");

    public CopyProjectPanel(ProjectExplorer projectExplorer) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        initForm(projectExplorer);
    }

    private void initForm(ProjectExplorer projectExplorer) {
        this.srcProjectPanel = new ProjectChoosePanel(projectExplorer, StudioBundle.msg("project.copy.src"), true);
        this.dstProjectPanel = new ProjectChoosePanel(projectExplorer, StudioBundle.msg("project.copy.dst"), true);
        this.add(srcProjectPanel);
        this.add(dstProjectPanel);

        this.add(Box.createVerticalStrut(HEIGHT));
        this.add(tableList);
        this.add(Box.createVerticalStrut(HEIGHT));
        this.add(functionList);
        this.add(Box.createVerticalStrut(HEIGHT));
        this.add(resourceList);

        JPanel validateMsgPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        validateMsgPanel.add(validateMsg);
        this.add(validateMsgPanel);

        // Slot 0 holds the first selected project node and slot 1 the second; the destination is
        // preset only when a source was found.
        StudioOdpsProject[] userSelectOdpsProjects = getSelectedOdpsProject(projectExplorer);
        if (userSelectOdpsProjects[0] != null) {
            srcProjectPanel.setSelectedProject(userSelectOdpsProjects[0].getServiceProject());
            if (userSelectOdpsProjects[1] != null) {
                dstProjectPanel.setSelectedProject(userSelectOdpsProjects[1].getServiceProject());
            }
        }
        // Runs once for the preset selection before the listeners exist; if either chooser has no
        // project, initListByProject returns at once and the lists keep their initial content.
        initListByProject(getSrcOdpsProject(), getDstOdpsProject());

        // A selection change fires a DESELECTED event for the old item and a SELECTED event for
        // the new one; filtering on SELECTED rebuilds the lists once per change.
        srcProjectPanel.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                initListByProject(getSrcOdpsProject(), getDstOdpsProject());
            }
        });

        dstProjectPanel.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                initListByProject(getSrcOdpsProject(), getDstOdpsProject());
            }
        });
    }

    /**
     * Fills each list with the names present in the source but absent from the destination, sorted
     * by subtract, then clears the message.
     */
    private void initListByProject(StudioOdpsProject srcOdpsProject, StudioOdpsProject dstOdpsProject) {
        // With a missing project, neither the lists nor the message are touched.
        if (srcOdpsProject == null || dstOdpsProject == null) {
            return;
        }
        // Copying a project onto itself is refused here as well as in validateInput: all three
        // lists get a null model and the same-project message is shown.
        if (srcOdpsProject.equals(dstOdpsProject)) {
            tableList.setModel(null);
            functionList.setModel(null);
            resourceList.setModel(null);
            setErrorMsg(StudioBundle.msg("project.copy.validate.same"));
            return;
        }

        // Example: source tables {a, v, b}, destination {b}; subtract gives [a, v], and if v is a
        // synced virtual view the list shows only [a].
        List<String> subtractTableNames = subtract(srcOdpsProject.getTableNames(), dstOdpsProject.getTableNames());
        StudioOdpsTables studioTables = srcOdpsProject.getMeta().studioTables(srcOdpsProject.getProjectName());
        List<String> couldSyncedTableNames = subtractTableNames.stream().filter(t -> {
            StudioOdpsTable table = studioTables.get(t);
            if (table.isSynced() && table.isVirtualView()) {
                return false;
            }
            return true;
        }).collect(Collectors.toList());
        tableList.setModel(couldSyncedTableNames.toArray());

        // Functions are compared by the key sets of the two UDF function maps.
        List<String> subtractFunctionNames = subtract(srcOdpsProject.getUdfFunctions().keySet(), dstOdpsProject.getUdfFunctions().keySet());
        functionList.setModel(subtractFunctionNames.toArray());

        List<String> subtractResourceNames = subtract(srcOdpsProject.getResourceNames(), dstOdpsProject.getResourceNames());
        StudioOdpsResources studioResources = srcOdpsProject.getMeta().studioResources(srcOdpsProject.getProjectName());
        // Resources of type TABLE are dropped, so they can never be picked for copying.
        List<String> couldSyncedResourceNames = subtractResourceNames.stream().filter(
                r -> studioResources.get(r).getType() != Resource.Type.TABLE).collect(Collectors.toList());
        resourceList.setModel(couldSyncedResourceNames.toArray());

        setErrorMsg(null);
    }

    /**
     * Checks in order that a source is chosen, that a destination is chosen, that the two differ,
     * and that at least one table, function or resource is selected; the first failing check sets
     * its message and returns false, and passing all checks clears the message.
     */
    public boolean validateInput() {
        StudioOdpsProject srcProject = getSrcOdpsProject();
        if (srcProject == null) {
            setErrorMsg(StudioBundle.msg("project.copy.validate.src"));
            return false;
        }

        StudioOdpsProject dstProject = getDstOdpsProject();
        if (dstProject == null) {
            setErrorMsg(StudioBundle.msg("project.copy.validate.dst"));
            return false;
        }

        if (srcProject.equals(dstProject)) {
            setErrorMsg(StudioBundle.msg("project.copy.validate.same"));
            return false;
        }

        if (CollectionsUtil.isEmpty(getTables())
                && CollectionsUtil.isEmpty(getFunctions())
                && CollectionsUtil.isEmpty(getResources())) {
            setErrorMsg(StudioBundle.msg("project.copy.validate.none"));
            return false;
        }

        setErrorMsg(null);
        return true;
    }

    public StudioOdpsProject getSrcOdpsProject() {
        return srcProjectPanel.getStudioOdpsProject();
    }

    public StudioOdpsProject getDstOdpsProject() {
        return dstProjectPanel.getStudioOdpsProject();
    }

    public List<String> getTables() {
        return tableList.getSelected();
    }

    public List<String> getFunctions() {
        return functionList.getSelected();
    }

    public List<String> getResources() {
        return resourceList.getSelected();
    }

    /**
     * A null or blank message empties the label; any other text is wrapped by
     * StringUtil.wrapErrorHtml before display.
     */
    public void setErrorMsg(String msg) {
        if (StringUtils.isNotBlank(msg)) {
            this.validateMsg.setText(StringUtil.wrapErrorHtml(msg));
        } else {
            this.validateMsg.setText("");
        }
    }

    /**
     * Reads the tree only when exactly one or two nodes are selected, and keeps each node's
     * position as its slot. Non-project nodes leave their slot null. Example: selecting a table
     * node and then a project node gives [null, project], so the constructor presets neither
     * chooser.
     */
    private StudioOdpsProject[] getSelectedOdpsProject(ProjectExplorer projectExplorer) {
        StudioOdpsProject[] result = new StudioOdpsProject[2];
        DefaultMutableTreeNode[] selected = projectExplorer.getView().getSelectedNodes();
        if (selected.length == 1 || selected.length == 2) {
            for (int index = 0; index < selected.length; index++) {
                DefaultMutableTreeNode node = selected[index];
                if (node.getUserObject() instanceof StudioOdpsProject) {
                    result[index] = (StudioOdpsProject) node.getUserObject();
                }
            }
        }
        return result;
    }

    /**
     * Keeps the elements of c1 that c2 does not contain, duplicates included, then sorts them in
     * natural, case-sensitive order. Example: c1 [b, A, c] and c2 [c] give [A, b], since uppercase
     * sorts before lowercase.
     */
    private List<String> subtract(Collection<String> c1, Collection<String> c2) {
        List<String> result = new LinkedList<>();
        c1.forEach((s) -> {
            if (!c2.contains(s)) {
                result.add(s);
            }
        });
        Collections.sort(result);
        return result;
    }
}
