/*
 * Holds one test case's outcome: a case number, a pass flag that starts true, and a message.
 * submitJob runs a job to completion. If the job fails, it clears the flag and keeps the first
 * line of the job's result text. Exceptions from submission propagate, so callers record them.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.RunningJob;
import com.aliyun.odps.mapreduce.runner.NetworkRunningJob;

public class Result {
    private int caseno = 0;
    private boolean pass = true;
    private String message = "";

    public Result() {
    }

    public Result(int caseno) {
        this.caseno = caseno;
    }

    public int getCaseno() {
        return caseno;
    }

    public void setCaseno(int caseno) {
        this.caseno = caseno;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean submitJob(JobConf conf) throws Exception {
        RunningJob rj = JobClient.submitJob(conf);
        System.out.println("Job submitted.");
        rj.waitForCompletion();
        System.out.println("Job completion.");
        if (!rj.isSuccessful()) {
            setPass(false);
            // The cast needs a NetworkRunningJob, otherwise a ClassCastException propagates; only
            // the text before the first newline is kept, so a two-line result stores just its
            // first line.
            setMessage(((NetworkRunningJob) rj).getResult().split("\n")[0]);
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Result [caseno=" + caseno + ", pass=" + pass + ", message=" +
               message + "]";
    }
}
