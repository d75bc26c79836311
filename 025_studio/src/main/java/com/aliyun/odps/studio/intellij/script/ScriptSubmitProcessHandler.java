package com.aliyun.odps.studio.intellij.script;

import com.aliyun.odps.studio.intellij.job.ui.result.RunningWindowSession;
import com.aliyun.odps.studio.intellij.script.history.SqlHistoryDao;
import com.aliyun.odps.studio.job.submit.StudioJob;
import com.aliyun.odps.studio.job.submit.StudioJobNode;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.runners.ExecutionEnvironment;

import java.io.OutputStream;

/**
 * The process of a script run that submits its statements as jobs: each job node's change is shown in the
 * run window, and the process ends when the job does, with exit code 0 when every node succeeded. Stopping
 * it cancels the job.
 */
public class ScriptSubmitProcessHandler extends ProcessHandler {
    private final StudioJob studioJob;

    public ScriptSubmitProcessHandler(ExecutionEnvironment environment, StudioJob studioJob,
                                      RunningWindowSession session) {
        this.studioJob = studioJob;
        // Called for every change of a job node. Each change is shown, may be recorded, and is
        // echoed as a line of the process output.
        studioJob.addListener(node -> {
            // The run window is updated before the history and the output line.
            session.showInfo(node);
            // a submitted statement goes into the SQL history when the settings keep it
            if (node.getInstanceEx() != null
                    && StudioSettingsManager.getInstance().getStudioSettings().scriptSubmitSettings.recordSqlHistory) {
                // A node reported again updates its history entry rather than adding another.
                SqlHistoryDao.getInstance().insertOrUpdate(node);
            }
            // One line per change, "<node index>: <status>", printed as system output.
            notifyTextAvailable(node.getNodeIndex() + ": " + node.getJobNodeStatus() + "\n", ProcessOutputTypes.SYSTEM);
        });
    }

    /**
     * Submits the job; false when it was not submitted (nothing is started then).
     */
    public boolean submitScript() {
        // Start is notified before the submit, so a failed submit still shows as a process that
        // started and then ended with code 1.
        startNotify();
        if (!studioJob.submit()) {
            notifyProcessTerminated(1);
            return false;
        }
        // The job is waited on in a thread of its own, so submitScript returns as soon as the job
        // is submitted.
        Thread waiter = new Thread(() -> {
            try {
                studioJob.waitTerminated();
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and termination is still notified, with the
                // nodes' states at that moment.
                Thread.currentThread().interrupt();
            }
            // Exit code 0 only when every node succeeded; a job with no nodes also gives 0.
            notifyProcessTerminated(allSucceeded() ? 0 : 1);
        }, "Submit " + studioJob.getJobName());
        // A daemon thread, so a job still running does not keep the JVM alive.
        waiter.setDaemon(true);
        waiter.start();
        return true;
    }

    private boolean allSucceeded() {
        for (StudioJobNode node : studioJob.getNodeMap().values()) {
            if (!node.getJobNodeStatus().isSuccess()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void destroyProcessImpl() {
        // Stopping the run cancels the job.
        studioJob.cancel();
    }

    @Override
    protected void detachProcessImpl() {
        notifyProcessDetached();
    }

    @Override
    public boolean detachIsDefault() {
        // Stopping destroys the process, which cancels the job, rather than detaching from it.
        return false;
    }

    @Override
    public OutputStream getProcessInput() {
        // No input: the job takes nothing from the console.
        return null;
    }
}
