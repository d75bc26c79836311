/*
 * Cancels a job instance as a Callable, acting only when the instance status is Running or
 * Suspended (case-insensitive). It maps the HTTP status returned by cancelInstance to a user
 * message. 202 means success, 404 not found, 403 missing privilege, and any other code is shown as
 * an error with its number.
 */
package com.aliyun.odps.studio.job.service;

import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.job.odps.InstanceEx;

import java.util.concurrent.Callable;

public class CancelInstanceRunner implements Callable<Void> {

    /**
     * An XML body that asks for the instance's Status to become Terminated.
     */
    public final static String CANCEL_XML = "<?xml version=\"1.0\" ?>\n" +
            "<Instance>\n" +
            "<Status>Terminated</Status>\n" +
            "</Instance>";

    /**
     * The UI is looked up once, when the class loads, and shared by every runner.
     */
    private static final StudioUI UI = StudioUIManager.getInstance().getUI();

    private InstanceEx instance;

    public CancelInstanceRunner(InstanceEx instance) {
        this.instance = instance;
    }

    @Override
    public Void call() {
        String instStatus = instance.getStatus();
        // Any other status, including null, is reported as already terminated and no cancel call
        // is made.
        if (!"Running".equalsIgnoreCase(instStatus) && !"Suspended".equalsIgnoreCase(instStatus)) {
            UI.showInfoMessage("Instance already terminated.", "Info");
        } else {
            int status = instance.cancelInstance();
            String instId = instance.getId();
            if (status == 202) {
                UI.showInfoMessage("Cancel instance: " + instId + " success.", "Success");
            } else if (status == 404) {
                UI.showErrorMessage("Instance not find: " + instId, "Error");
            } else if (status == 403) {
                UI.showErrorMessage("You don't have enough privilege to cancel instance: " + instId, "Error");
            } else {
                UI.showErrorMessage("cancel instance enconter an error: " + status, "Error");
            }
        }
        // Callable<Void> requires a return value, and null is the only Void value.
        return null;
    }
}
