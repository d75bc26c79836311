/*
 * Opens one editor tab per project and quota queue, keeps one detail view per queue key, and fills
 * that view with sorted job rows. The queue service delivers lists of queueing infos, either as
 * the first load from openQueueView or as later pushes through queueListUpdated. Each item becomes
 * a row through the converter chain, the rows are sorted with WaitingQueueSort, and the view is
 * updated on the Swing thread. Views go into quotaKeyToQueueViewMap in createViewComponent and
 * leave it in viewClosed. An update for a key with no registered view is dropped. Focus calls
 * record a PAUSE or RUN status per key, and getListenerStatus reports it.
 */
package com.aliyun.odps.studio.intellij.job.queue;

import com.aliyun.odps.Instance;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.JobQueueUtils;
import com.aliyun.odps.studio.job.ActiveJobConvs;
import com.aliyun.odps.studio.job.JobDataConverter;
import com.aliyun.odps.studio.job.info.InstanceQueueInfo;
import com.aliyun.odps.studio.job.info.InstanceStatus;
import com.aliyun.odps.studio.job.queue.JobQueueController;
import com.aliyun.odps.studio.job.queue.JobQueueDetailView;
import com.aliyun.odps.studio.job.queue.JobQueueService;
import com.aliyun.odps.studio.job.queue.QueueListenerStatus;
import com.aliyun.odps.studio.job.queue.QueueUpdateListener;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

public class IntellijJobQueueController implements JobQueueController,QueueUpdateListener {

    /**
     * Keyed by JobQueueUtils.quotaUniqueKey(project, displayName). viewClosed and queueListUpdated
     * build the same key from their quotaId argument, so callers must pass the display name string
     * for entries to match.
     */
    private volatile Map<String, JobQueueDetailView> quotaKeyToQueueViewMap = new ConcurrentHashMap<>();
    private Project intellijProject;
    private JobQueueService queueService;
    /**
     * Missing keys read as RUN in getListenerStatus. Entries are never removed, not even when a
     * view closes.
     */
    private Map<String, QueueListenerStatus> listenerStatusMap = new HashMap<>();

    /**
     * Built lazily by getConverterChain. Each converter fills one column, index 0 to 11, of a
     * table row.
     */
    private JobDataConverter<Instance.InstanceQueueingInfo> converterChain;

    public IntellijJobQueueController(Project intellijProject) {
        this.intellijProject = intellijProject;
        queueService = StudioManager.getInstance().getJobQueueService();
    }


    @Override
    public void openQueueView(StudioOdpsProject odpsProject, InstanceQueueInfo queueInfo) {
        String displayName = JobQueueUtils.genQueueDisplayName(odpsProject.getName(), queueInfo.getClusterId(), queueInfo.getQuotaGroupId());

        JobQueueVirtualFile vFile = new JobQueueVirtualFile(displayName, odpsProject, queueInfo, this);
        FileEditorManager editorManager = FileEditorManager.getInstance(intellijProject);
        // JobQueueVirtualFile.equals compares names only, so this new instance finds a tab opened
        // earlier with the same display name.
        FileEditor[] editors = editorManager.getEditors(vFile);

        editorManager.openFile(vFile, false);

        queueService.loadQueueList(odpsProject, queueInfo.getQuotaGroupId(), queueInfo.getClusterId(), new AsyncFinishListener<List<Instance.InstanceQueueingInfo>>() {
            @Override
            public void taskFinished(List<Instance.InstanceQueueingInfo> result) {
                // Passing the requested instance id makes the view select that instance once the
                // first load arrives.
                updateJobQueueView(result, odpsProject, displayName, queueInfo.getInstId());
            }
        });

        if (null == editors || editors.length == 0) {
            queueService.registerListener(odpsProject, displayName, queueInfo, this);
        }
    }

    /**
     * Converts each item into a row, sorts the rows, then adds them to the matching view and
     * selects an instance. A non-null selectedInstId, given on the initial open, wins and is
     * stored in the view's queue info. A null one, from listener pushes, reuses the stored id, so
     * the selection survives refreshes.
     */
    private void updateJobQueueView(List<Instance.InstanceQueueingInfo> result, StudioOdpsProject odpsProject, String displayName, String selectedInstId) {
        Vector<Vector> queueTableData = new Vector<>();
        JobDataConverter<Instance.InstanceQueueingInfo> converterChain = getConverterChain();
        for (Instance.InstanceQueueingInfo item : result) {
            Vector row = new Vector();
            converterChain.handle(item, row);
            queueTableData.add(row);
        }

        //sort by status column, then by waiting queue column
        Collections.sort(queueTableData, new WaitingQueueSort(4, 6));

        // Null when the view was closed or never created through createViewComponent; the update
        // is then discarded.
        JobQueueDetailView view = quotaKeyToQueueViewMap.get(JobQueueUtils.quotaUniqueKey(odpsProject, displayName));
        if (null != view) {
            // Conversion and sorting run on the calling thread, and only the Swing component calls
            // are moved to the event dispatch thread.
            SwingUtilities.invokeLater(() -> {
                view.addDataToWaitQueueTable(queueTableData);
                String instId = null;
                if (selectedInstId != null) {
                    instId = selectedInstId;
                    view.getQueueInfo().setInstId(selectedInstId);
                } else {
                    instId = view.getQueueInfo().getInstId();
                }
                view.setSelectionInstance(instId);
            });
        }
    }


    @Override
    public JobQueueDetailView createViewComponent(StudioOdpsProject odpsProject, InstanceQueueInfo queueInfo) {
        String name = JobQueueUtils.genQueueDisplayName(odpsProject.getName(), queueInfo.getClusterId(), queueInfo.getQuotaGroupId());
        String uniqueKey = JobQueueUtils.quotaUniqueKey(odpsProject, name);
        JobQueueDetailView view = quotaKeyToQueueViewMap.get(uniqueKey);
        if (null == view) {
            view = new JobQueueDetailView(odpsProject, name, queueInfo, this);
            quotaKeyToQueueViewMap.put(uniqueKey, view);
        }
        return view;
    }

    @Override
    public void viewClosed(StudioOdpsProject odpsProject, String quotaId) {

        // Removing the view first means any update still in flight finds no view and is dropped
        // before the listener is unregistered.
        String uniqueKey = JobQueueUtils.quotaUniqueKey(odpsProject, quotaId);
        quotaKeyToQueueViewMap.remove(uniqueKey);
        queueService.unregisterListener(odpsProject, quotaId, this);

    }

    public void viewFocusLost(StudioOdpsProject odpsProject, String quotaId) {
        // Stored under the same key form that getListenerStatus reads.
        listenerStatusMap.put(JobQueueUtils.quotaUniqueKey(odpsProject, quotaId), QueueListenerStatus.PAUSE);
    }

    public void viewFocusGain(StudioOdpsProject odpsProject, String quotaId) {
        listenerStatusMap.put(JobQueueUtils.quotaUniqueKey(odpsProject, quotaId), QueueListenerStatus.RUN);
    }

    @Override
    public void updateSelectWaitInstance(String instId) {

    }

    /**
     * Orders row vectors by an InstanceStatus column and then by a queue-position string column.
     * Null rows sort first. Rows with different status names put WAITING first and order the rest
     * alphabetically. Rows with the same status name order by ascending sub-status id, except when
     * both are WAITING with sub-status 1250, which compare by queue string.
     */
    private static class WaitingQueueSort implements java.util.Comparator<Vector> {

        private int firstCompIdx;
        private int secondCompIdx;

        public WaitingQueueSort(int first, int second) {
            firstCompIdx = first;
            secondCompIdx = second;
        }

        @Override
        public int compare(Vector o1, Vector o2) {
            if (null == o1 && null == o2) {
                return 0;
            }
            if (null == o1) {
                return -1;
            }
            if (null == o2) {
                return 1;
            }

            // The column must hold an InstanceStatus, or the cast throws. Index 4 matches the
            // StatConverter slot in getConverterChain, and index 6 matches WaitingQueueConverter.
            InstanceStatus status1 = (InstanceStatus) o1.get(firstCompIdx);
            InstanceStatus status2 = (InstanceStatus) o2.get(firstCompIdx);
            if (status1.getStatusName().equals(status2.getStatusName())) {
                if (status1.getStatusName().equals("WAITING")) {
                    if (status1.getSubStatusId() == 1250
                            && status2.getSubStatusId() == 1250) {
                        String queue1 = (String) o1.get(secondCompIdx);
                        String queue2 = (String) o2.get(secondCompIdx);

                        if (queue1.equals(queue2)) {
                            return 0;
                        }
                        //--/--  to bottom
                        if (queue1.equals("--/--")) {
                            return 1;
                        }
                        if (queue2.equals("--/--")) {
                            return -1;
                        }

                        String[] queuelist1 = queue1.split("/");
                        String[] queuelist2 = queue2.split("/");

                        // A value not split into exactly two parts by "/" sorts after a
                        // well-formed one; two malformed values count as equal.
                        if (queuelist1.length != 2 && queuelist2.length != 2) {
                            return 0;
                        }
                        if (queuelist1.length != 2) {
                            return 1;
                        }
                        if (queuelist2.length != 2) {
                            return -1;
                        }

                        try {
                            int v1 = Integer.parseInt(queuelist1[0]);
                            int v2 = Integer.parseInt(queuelist2[0]);
                            // Descending by the first number. For "3/10" against "7/10" this gives
                            // 7 - 3 = 4, so "7/10" comes first. A non-numeric part makes the pair
                            // equal.
                            return v2 - v1;
                        } catch (Exception e) {
                            return 0;
                        }
                    } else {
                        // Subtracting ids gives ascending sub-status order; for example, ids 1250
                        // and 1300 return -50.
                        return status1.getSubStatusId() - status2.getSubStatusId();
                    }
                } else {
                    return status1.getSubStatusId() - status2.getSubStatusId();
                }
            } else {
                // WAITING rows always precede other statuses, whatever the letter case.
                if (status1.getStatusName().equalsIgnoreCase("WAITING")) {
                    return -1;
                }
                if (status2.getStatusName().equalsIgnoreCase("WAITING")) {
                    return 1;
                }
                return status1.getStatusName().compareTo(status2.getStatusName());
            }
        }
    }

    /**
     * Defaults to RUN when no focus change was ever recorded for the key.
     */
    public QueueListenerStatus getListenerStatus(StudioOdpsProject project, String quotaId) {
        String uniqueKey = JobQueueUtils.quotaUniqueKey(project, quotaId);
        QueueListenerStatus result = listenerStatusMap.get(uniqueKey);
        return result == null ? QueueListenerStatus.RUN : result;
    }

    @Override
    public void queueListUpdated(StudioOdpsProject project, String quotaId, List<Instance.InstanceQueueingInfo> result) {
        updateJobQueueView(result, project, quotaId, null);
    }


    private JobDataConverter<Instance.InstanceQueueingInfo> getConverterChain() {
        // Built once and then reused. The column order here fixes which indices WaitingQueueSort
        // reads.
        if (null == converterChain) {
            converterChain = new ActiveJobConvs.ProjectConvert(0);
            converterChain.appendConverter(new ActiveJobConvs.IDConverter(1))
                    .appendConverter(new ActiveJobConvs.NameConverter(2))
                    .appendConverter(new ActiveJobConvs.TaskTypeConverter(3))
                    .appendConverter(new ActiveJobConvs.StatConverter(4))
                    .appendConverter(new ActiveJobConvs.SubStatConverter(5))
                    .appendConverter(new ActiveJobConvs.WaitingQueueConverter(6))
                    .appendConverter(new ActiveJobConvs.QuotaConverter(7))
                    .appendConverter(new ActiveJobConvs.ProgressConverter(8))
                    .appendConverter(new ActiveJobConvs.AccountConverter(9))
                    .appendConverter(new ActiveJobConvs.TimeConverter(10))
                    .appendConverter(new ActiveJobConvs.LatencyConverter(11));
        }
        return converterChain;
    }


}
