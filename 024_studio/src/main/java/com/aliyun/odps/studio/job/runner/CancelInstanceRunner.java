/*
 * Cancels one instance as a Callable task and reports the outcome through the shared StudioUI
 * message dialogs; call always returns null. The instance status is checked first, so only a
 * running or suspended instance is sent a cancel request. The numeric code returned by
 * cancelInstance then chooses the message.
 */
package com.aliyun.odps.studio.job.runner;

import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.job.odps.InstanceEx;

import java.util.concurrent.Callable;

public class CancelInstanceRunner implements Callable<Void> {
    public static final String CANCEL_XML = "<?xml version=\"1.0\" ?>\n"
        + "<Instance>\n"
        + "<Status>Terminated</Status>\n"
        + "</Instance>";

    private static final StudioUI UI = StudioUIManager.getInstance().getUI();

    private InstanceEx instance;

    public CancelInstanceRunner(InstanceEx instance) {
        this.instance = instance;
    }

    @Override
    public Void call() {
        // Both comparisons ignore case; any other status, including null, skips the cancel call.
        String instStatus = instance.getStatus();
        if (!"Running".equalsIgnoreCase(instStatus) && !"Suspended".equalsIgnoreCase(instStatus)) {
            UI.showInfoMessage("Instance already terminated.", "Info");
            return null;
        }

        int status = instance.cancelInstance();
        String instId = instance.getId();
        // 202 counts as success, 404 as an unknown instance and 403 as missing privilege; any
        // other code is shown as a number.
        if (status == 202) {
            UI.showInfoMessage("Cancel instance: " + instId + " success.", "Success");
        } else if (status == 404) {
            UI.showErrorMessage("Instance not find: " + instId, "Error");
        } else if (status == 403) {
            UI.showErrorMessage("You don't have enough privilege to cancel instance: " + instId, "Error");
        } else {
            UI.showErrorMessage("cancel instance enconter an error: " + status, "Error");
        }

        return null;
    }
}
