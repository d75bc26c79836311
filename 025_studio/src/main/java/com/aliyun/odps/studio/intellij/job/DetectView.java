/*
 * Shows diagnostics for one job instance in a vertical split pane, with SLS information as
 * pretty-printed JSON on top and a sortable timeline table below. showInfo gets an access token,
 * or registers a callback with MyHttpServer that supplies one later. It then starts both loaders.
 * Each loader runs on a pooled thread, exchanges the token for an SSO token, queries
 * DetectService, and hands its result to the Swing event thread through EventQueue.invokeLater.
 * Each label shows "(loading...)" until its fetch ends. Three hyperlink listeners download job
 * files into a user-chosen file in background tasks.
 */
package com.aliyun.odps.studio.intellij.job;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.Instance;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.JTableEx;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.FileUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.ide.StudioLogger;
import com.aliyun.odps.studio.integration.account.BucUtil;
import com.aliyun.odps.studio.integration.account.MyHttpServer;
import com.aliyun.odps.studio.job.info.DetectService;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.HyperlinkAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.HyperlinkEvent;
import javax.swing.table.DefaultTableModel;

import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;

public class DetectView extends JPanel {

    private final static StudioLogger logger = StudioManager.getInstance().getStudioLogger();

    /**
     * Shared by the initial empty model and every model built in showTimeLine. resizeTimelineGrid
     * addresses columns 0 and 5, and the rows are built six wide, so this array must keep six
     * entries.
     */
    private static String[] TIMELINE_HEADER = {"No", "Tag", "Phase", "BeginTime", "FinishTime", "Latency(s)"};

    private Project project;
    private Instance instance;

    /**
     * Set only once both loaders have been started, so later showInfo calls do nothing. If getting
     * the token throws, it stays false and the next call tries again.
     */
    private boolean inited;

    private StudioUI.SplitPane mainPanel = StudioUIManager.getInstance().getUI()
                                                          .createSplitPane(StudioUI.Orientation.VERTICAL,
                                                                           0.5f);
    private JPanel slsPanel = new JPanel();
    private String slsMsg = StudioBundle.msg("jobEditor.detect.sls");
    /**
     * The "(loading...)" suffix is replaced by the bare message when showSlsInfo finishes, whether
     * the fetch succeeded or failed.
     */
    private JBLabel slsLabel = new JBLabel(slsMsg + " (loading...)");
    private JTextArea slsTextArea = new JTextArea();

    private JPanel timelinePanel = new JPanel();
    private String timelineMsg = StudioBundle.msg("jobEditor.detect.timeline");
    /**
     * Reset to the bare message in showTimeLine's finally block once the timeline fetch ends.
     */
    private JBLabel timelineLabel = new JBLabel(timelineMsg + "  (loading...)");
    private JTableEx timelineGrid = new JTableEx();

    private JPanel downloadPanel = new JPanel();
    private String downloadJobsMsg = StudioBundle.msg("jobEditor.detect.downloadJobs");
    private HyperlinkLabel downloadJobsLabel = new HyperlinkLabel(downloadJobsMsg);
    private String downloadJobdMsg = StudioBundle.msg("jobEditor.detect.downloadJobd");
    private HyperlinkLabel downloadJobdLabel = new HyperlinkLabel(downloadJobdMsg);
    private String downloadJobjMsg = StudioBundle.msg("jobEditor.detect.downloadJobj");
    private HyperlinkLabel downloadJobjLabel = new HyperlinkLabel(downloadJobjMsg);

    /**
     * Only builds the two panels; nothing is fetched until showInfo is called.
     */
    public DetectView(Project project, Instance instance) {
        super(new BorderLayout());
        this.project = project;
        this.instance = instance;

        initSlsPanel();
        initTimelinePanel();

        mainPanel.setFirstComponent(slsPanel);
        mainPanel.setSecondComponent(timelinePanel);
        add(mainPanel.getComponent(), BorderLayout.CENTER);
    }

    private void initSlsPanel() {
        slsPanel.setLayout(new BoxLayout(slsPanel, BoxLayout.Y_AXIS));

        slsPanel.add(this.slsLabel);

        this.slsTextArea.setText("");
        // Line wrap is on and word wrap is off, so long JSON lines break at any character rather
        // than at word boundaries.
        this.slsTextArea.setLineWrap(true);
        this.slsTextArea.setWrapStyleWord(false);
        this.slsTextArea.setEditable(false);
        JBScrollPane slsScroll = new JBScrollPane(this.slsTextArea);
        // Keeps the natural width but asks for 400 pixels of height.
        slsScroll.setPreferredSize(
            new Dimension(slsScroll.getPreferredSize().width, 400));
        slsPanel.add(slsScroll);
    }

    private void initTimelinePanel() {
        timelinePanel.setLayout(new BoxLayout(timelinePanel, BoxLayout.Y_AXIS));

        timelinePanel.add(timelineLabel);

        ((DefaultTableModel) timelineGrid.getModel()).setColumnIdentifiers(TIMELINE_HEADER);
        // Lets users sort by clicking a header; a sorter is created again when showTimeLine
        // installs a new model.
        timelineGrid.setAutoCreateRowSorter(true);
        // Removes the default editor for Object-class columns so their cells are not edited in
        // place.
        timelineGrid.setDefaultEditor(Object.class, null);
        resizeTimelineGrid();
        JBScrollPane timelineScroll = new JBScrollPane(timelineGrid);

        timelinePanel.add(timelineScroll);
    }

    private void initDownloadPanel() {
        downloadPanel.add(downloadJobsLabel);
        downloadPanel.add(downloadJobdLabel);
        downloadPanel.add(downloadJobjLabel);
        initDownloadListener();
    }

    /**
     * Runs the two loaders at most once per view. If the token is already available both start at
     * once; otherwise they start from the callback when a token arrives.
     */
    public void showInfo() {

        if (!inited) {
            try {
                String accessToken = BucUtil.getAccessToken();
                if (accessToken != null) {
                    showSlsInfo(accessToken);
                    showTimeLine(accessToken);

                    inited = true;
                } else {
                    MyHttpServer.addListeners(new AsyncFinishListener<String>() {
                        @Override
                        public void taskFinished(String accessToken) {
                            showSlsInfo(accessToken);
                            showTimeLine(accessToken);

                            inited = true;
                        }
                    });
                }
            } catch (IOException e) {
                logger.error(DetectView.class, "getAccessToken fail", e);
                // The token failure is shown in the SLS area. Neither loader has run, so both
                // labels still say "(loading...)".
                slsTextArea.setText(e.getMessage());
                slsTextArea.repaint();
            }
        }
    }

    /**
     * Any Throwable from the token exchange, the fetch or the formatting is shown as its full
     * stack-trace text instead of the result. The label is updated in finally, and the text is
     * posted afterwards.
     */
    private void showSlsInfo(String accessToken) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            String text;
            try {
                String ssoToken = BucUtil.getSsoToken(accessToken);
                String slsInfo = DetectService.getInstance()
                                              .getSlsInfo(getOdpsEndpoint(), instance.getId(), ssoToken);
                text = formatText(slsInfo);
            } catch (Throwable t) {
                logger.error(DetectService.class, "getSlsInfo fail, instanceId=" + instance.getId(), t);
                text = StringUtil.getThrowableText(t);
            } finally {
                EventQueue.invokeLater(() -> {
                    slsLabel.setText(slsMsg);
                });
            }
            //noinspection UnnecessaryLocalVariable
            String content = text;
            // text is assigned in both try and catch, so it is not effectively final; the lambda
            // captures the copy in content instead.
            EventQueue.invokeLater(() -> {
                slsTextArea.setText(content);
                slsTextArea.repaint();
            });

        });
    }

    /**
     * On success the reply's "result" array fills the table. On a nonzero status, or on any
     * Throwable, the table's scroll pane is replaced by a text area holding either the reply's
     * "message" or the stack trace.
     */
    private void showTimeLine(String accessToken) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                String ssoToken = BucUtil.getSsoToken(accessToken);
                String text = DetectService.getInstance()
                                           .getTimeLine(getOdpsEndpoint(),
                                                        instance.getId(), ssoToken);
                JSONObject jsonObject = JSONObject.parseObject(text);

                // The status is compared as the string "0". A missing or different status takes
                // the else branch and shows "message".
                if ("0".equals(jsonObject.getString("status"))) {
                    JSONArray timelineArr = jsonObject.getJSONArray("result");
                    Object[][] data = new Object[timelineArr.size()][6];

                    for (int i = 0; i < timelineArr.size(); ++i) {
                        JSONArray oneTimeLine = timelineArr.getJSONArray(i);
                        Object[] oneData = new Object[6];

                        // The "No" column is 1-based: entry 0 becomes row number 1.
                        oneData[0] = i + 1;
                        oneData[1] = oneTimeLine.getString(0);
                        oneData[2] = oneTimeLine.getString(1);
                        oneData[3] = oneTimeLine.getString(2);
                        oneData[4] = oneTimeLine.getString(3);
                        // Latency is read as a Long only when the entry has exactly five elements,
                        // e.g. ["t","p","b","f",12] gives 12. Any other length leaves the cell
                        // null.
                        if (oneTimeLine.size() == 5) {
                            oneData[5] = oneTimeLine.getLong(4);
                        }

                        data[i] = oneData;
                    }

                    // The model is built and installed on the event thread. The typed
                    // getColumnClass means Integer and Long columns sort by value, so row 10 sorts
                    // after row 9.
                    EventQueue.invokeLater(() -> {
                        DefaultTableModel model = new DefaultTableModel(data,
                                                                        TIMELINE_HEADER) {
                            @Override
                            public Class<?> getColumnClass(int c) {
                                // column type follows the first row; empty cells fall back to Object
                                Object value = getRowCount() > 0 ? getValueAt(0, c) : null;
                                return value != null ? value.getClass() : Object.class;
                            }
                        };
                        timelineGrid.setModel(model);
                        // Re-applies the narrow widths to columns 0 and 5 of the table after the
                        // model is swapped.
                        resizeTimelineGrid();
                    });
                } else {
                    EventQueue.invokeLater(() -> {
                        // Index 1 is the scroll pane holding the grid, since the label was added
                        // first at index 0; the pane is swapped for a text area.
                        timelinePanel.remove(1);

                        JTextArea textArea = new JTextArea();
                        textArea.setText(jsonObject.getString("message"));
                        timelinePanel.add(new JBScrollPane(textArea));
                    });
                }
            } catch (Throwable t) {
                logger.error(DetectService.class, "getTimeline fail, instanceId=" + instance.getId(), t);
                String errMsg = StringUtil.getThrowableText(t);
                EventQueue.invokeLater(() -> {
                    // Same replacement as the status branch, but showing the stack trace of the
                    // failure.
                    timelinePanel.remove(1);

                    JTextArea textArea = new JTextArea();
                    textArea.setText(errMsg);
                    timelinePanel.add(new JBScrollPane(textArea));
                });
            } finally {
                EventQueue.invokeLater(() -> {
                    timelineLabel.setText(timelineMsg);
                });
            }
        });
    }

    /**
     * Jackson parses the text into a generic object tree and writes it back indented. If parsing
     * fails, the original text is returned unchanged, so a plain-text reply is still shown.
     */
    private String formatText(String text) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            Object json = mapper.readValue(text, Object.class);
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(json);
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Every DetectService call is made against the endpoint of the Odps client that owns this
     * instance.
     */
    private String getOdpsEndpoint() {
        return instance.getOdps().getEndpoint();
    }

    /**
     * Narrows the "No" and "Latency(s)" columns. The table must already have at least six columns.
     */
    private void resizeTimelineGrid() {
        timelineGrid.getColumnModel().getColumn(0).setPreferredWidth(10);
        timelineGrid.getColumnModel().getColumn(5).setPreferredWidth(10);
    }

    /**
     * Each of the three links follows the same flow. A save dialog opens on the event thread. A
     * background task, created with cancellation disabled, then streams the download into the
     * chosen file. Failures are only logged and never shown, and unlike the SLS and timeline
     * fetches, no token is passed.
     */
    private void initDownloadListener() {
        downloadJobsLabel.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            protected void hyperlinkActivated(HyperlinkEvent e) {
                JFileChooser saveFile = new JFileChooser();

                int result = saveFile.showSaveDialog(null);

                // Cancelling the dialog, or an error in it, starts nothing.
                if (result == JFileChooser.APPROVE_OPTION) {
                    ProgressManager.getInstance().run(
                        new Task.Backgroundable(project, downloadJobsMsg + "...", false) {
                            @Override
                            public void run(@NotNull ProgressIndicator progressIndicator) {
                                try {
                                    InputStream is = DetectService.getInstance()
                                                                  .downloadJobs(getOdpsEndpoint(), instance.getId());
                                    // The chosen file is read from the dialog inside the
                                    // background task, after the dialog has closed.
                                    FileUtil.writeTo(is, saveFile.getSelectedFile());
                                } catch (Throwable t) {
                                    logger.error(DetectService.class, "download job status fail, instanceId=" + instance.getId(), t);
                                }
                            }
                        }
                    );
                }
            }
        });
        // Same flow as the first link, but calling downloadJobd.
        downloadJobdLabel.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            protected void hyperlinkActivated(HyperlinkEvent e) {
                JFileChooser saveFile = new JFileChooser();

                int result = saveFile.showSaveDialog(null);

                if (result == JFileChooser.APPROVE_OPTION) {
                    ProgressManager.getInstance().run(
                        new Task.Backgroundable(project, downloadJobdMsg + "...", false) {
                            @Override
                            public void run(@NotNull ProgressIndicator progressIndicator) {
                                try {
                                    InputStream is = DetectService.getInstance()
                                                                  .downloadJobd(getOdpsEndpoint(), instance.getId());
                                    FileUtil.writeTo(is, saveFile.getSelectedFile());
                                } catch (Throwable t) {
                                    logger.error(DetectService.class, "download job detail fail, instanceId=" + instance.getId(), t);
                                }
                            }
                        }
                    );
                }
            }
        });
        // Same flow again, but calling downloadJobj.
        downloadJobjLabel.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            protected void hyperlinkActivated(HyperlinkEvent e) {
                JFileChooser saveFile = new JFileChooser();

                int result = saveFile.showSaveDialog(null);

                if (result == JFileChooser.APPROVE_OPTION) {
                    ProgressManager.getInstance().run(
                        new Task.Backgroundable(project, downloadJobjMsg + "...", false) {
                            @Override
                            public void run(@NotNull ProgressIndicator progressIndicator) {
                                try {
                                    InputStream is = DetectService.getInstance()
                                                                  .downloadJobj(getOdpsEndpoint(), instance.getId());
                                    FileUtil.writeTo(is, saveFile.getSelectedFile());
                                } catch (Throwable t) {
                                    logger.error(DetectService.class, "download job json fail, instanceId=" + instance.getId(), t);
                                }
                            }
                        }
                    );
                }
            }
        });
    }
}
