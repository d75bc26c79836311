/*
 * Turns job results into Swing components stacked vertically. Tunnel results become tables, CSV
 * text is parsed into a table with its first row as the header, other text goes into a monospaced
 * text pane, and exceptions become red text. show(StudioJobNode) adds a header row with a
 * shortened copy of the script and, when copying is allowed, a link that opens the table's text in
 * an editor dialog. enableCopy and resultTable are shared state. enableCopy is decided per node or
 * passed in by the caller and is read by every builder, while resultTable holds the last table
 * built so that callers such as InstanceResultPane can export it.
 */
package com.aliyun.odps.studio.intellij.job.ui.result;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.ui.JTableEx;
import com.aliyun.odps.studio.component.ui.RowNumTable;
import com.aliyun.odps.studio.component.ui.TableCellTextAreaRenderer;
import com.aliyun.odps.studio.component.ui.TypedDataSorter;
import com.aliyun.odps.studio.component.util.CsvUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.UIUtil;
import com.aliyun.odps.studio.intellij.job.manager.InstanceService;
import com.aliyun.odps.studio.job.odps.ResultEx;
import com.aliyun.odps.studio.job.odps.server.TunnelResult;
import com.aliyun.odps.studio.job.submit.StudioJobNode;
import com.aliyun.odps.studio.project.odps.Endpoint;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.HyperlinkAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.TableSpeedSearch;
import com.intellij.util.ui.PlatformColors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.table.DefaultTableModel;

public class RunningResultView extends JPanel {
    private static final String EMPTY_RESULT_MSG = "No Results";

    private Project project;
    private JTableEx resultTable;
    /**
     * Whether shown tables and text may be selected and copied; it is set before any builder runs.
     */
    private boolean enableCopy;

    public RunningResultView(Project project) {
        this.project = project;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    public boolean show(StudioJobNode node) {
        // Cleared first so that a node whose results contain no table does not expose the table
        // from an earlier call.
        resultTable = null;
        JComponent comp = showResult(node);
        if (comp != null) {
            JPanel scriptAndText = new JPanel(new BorderLayout());
            // Runs of whitespace collapse to single spaces, then the script is cut at 180
            // characters with " ... " so it fits on one label line.
            String script = StringUtil.cutOffIfTooLong(node.getScript().replaceAll("\\s+", " "),
                180, " ... ");
            scriptAndText.add(new JLabel(script), BorderLayout.WEST);
            // When there are several tables, resultTable is the last one built, so the text view
            // covers only that table.
            if (enableCopy && resultTable != null) {
                // The text is captured when the view is built, not when the link is clicked.
                String text = UIUtil.transToText(resultTable, true);
                scriptAndText.add(Box.createHorizontalGlue());
                HyperlinkLabel hyperlinkLabel = new HyperlinkLabel("text view", PlatformColors.BLUE,
                    com.intellij.util.ui.UIUtil.getToolTipBackground(),
                    PlatformColors.BLUE);
                hyperlinkLabel.addHyperlinkListener(new HyperlinkAdapter() {
                    @Override
                    protected void hyperlinkActivated(HyperlinkEvent e) {
                        // Each click creates a new text file named after the instance id and opens
                        // it in an editor dialog.
                        String fileName = node.getInstanceEx().getId() + " result";
                        VirtualFile virtualFile = InstanceService.createTextFile(project, fileName, text);
                        TextEditor textEditor = InstanceService.createEditor(project, virtualFile);
                        InstanceService.showEditorDialog(fileName, textEditor);
                    }
                });
                scriptAndText.add(hyperlinkLabel, BorderLayout.EAST);
            }
            add(scriptAndText);
            add(comp);
            repaint();
            return true;
        }
        return false;
    }

    /**
     * Shows a single result with a copy flag chosen by the caller. Unlike the node overload, it
     * adds no script header and does not reset resultTable.
     */
    public boolean show(ResultEx result, boolean enableCopy) {
        this.enableCopy = enableCopy;
        JComponent comp = showResult(result);
        if (comp != null) {
            add(comp);
            repaint();
            return true;
        }
        return false;
    }

    private JComponent showResult(StudioJobNode node) {
        // Copying is allowed on public cloud endpoints, or when the node has no proxy.
        enableCopy = Endpoint.isPublicCloud(node.getEndpoint()) || !node.hasProxy();
        Map<String, ResultEx> resultMap = node.prepareResult();
        if (resultMap != null) {
            boolean hasResult = false;
            JPanel resultPanel = new JPanel();
            resultPanel.setLayout(new BoxLayout(resultPanel, BoxLayout.Y_AXIS));
            for (ResultEx result : resultMap.values()) {
                if (result != null) {
                    JComponent comp = showResult(result);
                    if (comp != null) {
                        resultPanel.add(comp);
                        hasResult = true;
                    }
                }
            }
            // Returns null when the map is null or empty, or when every result yields nothing, so
            // show(node) adds nothing and returns false.
            if (hasResult) {
                return resultPanel;
            }
        }
        return null;
    }

    private JComponent showResult(ResultEx result) {
        try {
            // A tunnel result with a data set is shown directly as a table; one without a data set
            // falls through to its string form.
            if (result instanceof TunnelResult) {
                TunnelResult tunnelResult = (TunnelResult) result;
                if (tunnelResult.getDataSet() != null) {
                    DefaultTableModel tableModel = new DefaultTableModel(tunnelResult.getDataSet(), tunnelResult.getColumnHeader());
                    return showTable(tableModel, enableCopy);
                }
            }
            String text = result.getString();
            // Blank text gives no component at all rather than an empty pane.
            if (!StringUtil.isNotBlank(text)) {
                return null;
            }
            if ("csv".equalsIgnoreCase(result.getFormat())) {
                ArrayList<String[]> content = CsvUtil.csvParser(text);
                DefaultTableModel model = createResultTableModel(content, false);
                return showTable(model, enableCopy);
            }
            return showText(text, enableCopy);
        } catch (Throwable t) {
            StudioManager.getInstance().getStudioLogger().error(RunningResultView.class,
                "showResult exception", t);
            return showError(t.getLocalizedMessage(), enableCopy);
        }
    }

    private JComponent showError(String text, boolean enableCopy) {
        return showText(text, Color.red, enableCopy);
    }

    private JComponent showTable(DefaultTableModel model, boolean enableCopy) {
        // Replaces resultTable, which getResultTable and the text view link read afterwards.
        resultTable = new JTableEx(model, null, true, enableCopy);
        resultTable.setDefaultRenderer(Object.class, new TableCellTextAreaRenderer(2));
        resultTable.setAutoCreateRowSorter(true);
        resultTable.setDefaultEditor(Object.class, null);
        resultTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        resultTable.setColumnWidthByHeaderWidth();
        // This sorter replaces the one set up by setAutoCreateRowSorter.
        resultTable.setRowSorter(new TypedDataSorter(model));
        new TableSpeedSearch(resultTable);
        JScrollPane sp = UIUtil.scrollTable(resultTable);
        // Row numbers are added only when there are at least two rows.
        if (resultTable.getRowCount() > 1) {
            sp.setRowHeaderView(new RowNumTable(resultTable, 40));
        }
        return sp;
    }

    private JComponent showText(String text, boolean enableCopy) {
        return showText(text, null, enableCopy);
    }

    private JComponent showText(String text, Color textColor, boolean enableCopy) {
        JTextPane textPane = new JTextPane();
        // Without copy permission the pane is disabled and has no highlighter or transfer handler,
        // so its text cannot be selected or dragged out.
        if (!enableCopy) {
            textPane.setEnabled(false);
            textPane.setHighlighter(null);
            textPane.setTransferHandler(null);
        }
        Font defaultFont = textPane.getFont();
        // Keeps the default font size but switches to the monospaced Courier face, so columns in
        // text output line up.
        Font newFont = new Font("Courier", Font.PLAIN, defaultFont.getSize());
        if (null != newFont) {
            textPane.setFont(newFont);
        }
        if (null != textColor) {
            textPane.setForeground(textColor);
        }
        textPane.setText(text);
        JScrollPane sp = new JScrollPane(textPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        return sp;
    }

    private DefaultTableModel createResultTableModel(ArrayList<String[]> content, boolean fetchErrFlag) {
        DefaultTableModel model = new DefaultTableModel();
        // Example: rows [a,b], [1,2], [3,4] give columns a and b with two data rows. Null or empty
        // content, or a set error flag, gives a single column headed "No Results" with no rows.
        if (!fetchErrFlag && content != null && !content.isEmpty()) {
            model.setColumnCount(content.get(0).length);
            for (int i = 0; i < content.size(); i++) {
                if (i == 0) {
                    model.setColumnIdentifiers(content.get(i));
                } else {
                    model.addRow(content.get(i));
                }
            }
        } else {
            model.setColumnCount(1);
            model.setColumnIdentifiers(new String[]{EMPTY_RESULT_MSG});
        }
        return model;
    }

    public JTable getResultTable() {
        return resultTable;
    }

    public boolean isEnableCopy() {
        return enableCopy;
    }
}
