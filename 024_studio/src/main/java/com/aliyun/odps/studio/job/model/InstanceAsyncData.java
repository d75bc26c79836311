/*
 * Mutable holder for a job instance's asynchronously loaded data: a list of inputs, output tables
 * and screen-printer entries grouped under string keys, plus quota CPU, quota memory and running
 * mode. It only stores and returns references. Setters keep the caller's collections as given, and
 * null is accepted everywhere.
 */
package com.aliyun.odps.studio.job.model;

import com.aliyun.odps.studio.job.info.IOInfo;

import java.util.List;
import java.util.Map;

public class InstanceAsyncData {

    // InputData
    private List<IOInfo> inputs;

    // OutputData
    private Map<String, List<IOInfo>> outputTables;

    // ScreenPrinterData
    private Map<String, List<IOInfo>> screenPrinter;

    /**
     * Quota and mode values stay raw strings; no parsing, unit conversion or validation happens
     * here.
     */
    private String quotaCput;
    private String quotaMem;
    private String runningMode;

    public List<IOInfo> getInputs() {
        return inputs;
    }

    public void setInputs(List<IOInfo> inputs) {
        this.inputs = inputs;
    }

    public Map<String, List<IOInfo>> getOutputTables() {
        return outputTables;
    }

    public void setOutputTables(Map<String, List<IOInfo>> outputs) {
        this.outputTables = outputs;
    }

    public String getQuotaCput() {
        return quotaCput;
    }

    public void setQuotaCput(String quotaCput) {
        this.quotaCput = quotaCput;
    }

    public String getQuotaMem() {
        return quotaMem;
    }

    public void setQuotaMem(String quotaMem) {
        this.quotaMem = quotaMem;
    }

    public String getRunningMode() {
        return runningMode;
    }

    public void setRunningMode(String runningMode) {
        this.runningMode = runningMode;
    }

    public Map<String, List<IOInfo>> getScreenPrinter() {
        return screenPrinter;
    }

    public void setScreenPrinter(Map<String, List<IOInfo>> screenPrinter) {
        this.screenPrinter = screenPrinter;
    }
}
