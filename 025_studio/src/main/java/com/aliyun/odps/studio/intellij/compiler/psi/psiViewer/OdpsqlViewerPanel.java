/*
 * Tool window panel holding a tabbed pane with six viewer tabs: Antlr, Osqlc and IntelliJ trees,
 * plus LOT and POT. The constructor calls init, which sets the tabbed pane as the panel's content.
 * Only the Antlr tab has structure, a tree above a list; the other tabs are an empty Tree or
 * JPanel.
 */
package com.aliyun.odps.studio.intellij.compiler.psi.psiViewer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBTabbedPane;
import com.intellij.ui.treeStructure.Tree;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class OdpsqlViewerPanel extends SimpleToolWindowPanel {

    private Project _project;

    public OdpsqlViewerPanel(Project project) {
        // true selects the vertical form of SimpleToolWindowPanel.
        super(true);

        this._project = project;

        init();

    }

    private void init() {

        setContent(createContent());

    }

    private JComponent createContent() {
        JBTabbedPane tabbedPane = new JBTabbedPane();

        tabbedPane.add("Antlr PT", createAntlrParseTreeView());
        tabbedPane.add("Osqlc AST", createCompilerAstTreeView());
        tabbedPane.add("IntelliJ PT", createIntelliJParseTreeView());
        tabbedPane.add("IntelliJ PSI", createIntelliJPsiTreeView());
        tabbedPane.add("LOT",createLotTab());
        tabbedPane.add("POT",createPotTab());

        return tabbedPane;
    }

    private Component createIntelliJPsiTreeView() {
        return new Tree();
    }

    private Component createIntelliJParseTreeView() {
        return new Tree();
    }

    private Component createCompilerAstTreeView() {
        return new Tree();
    }

    private Component createAntlrParseTreeView() {
        // Vertical splitter: the tree gets the upper 70% and the list the rest.
        JBSplitter jbSplitter = new JBSplitter(true, 0.7f);

        Tree tree = new Tree();
        JBList list = new JBList();

        jbSplitter.setFirstComponent(tree);
        jbSplitter.setSecondComponent(list);

        OdpsqlViewerUtil.getCurrentEditor(_project);

        return jbSplitter;
    }

    private Component createLotTab() {
        return new JPanel();
    }

    private Component createPotTab() {
        return new JPanel();
    }

}
