/*
 * Thread that submits the given JobConf, waits for completion and exposes the RunningJob through
 * getRunjob, which stays null until run has submitted; IOExceptions are only printed.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.RunningJob;

import java.io.IOException;

class Tmp extends Thread {
	private JobConf job;
	private RunningJob runJob;

	public Tmp(JobConf job) {
		this.job = job;
	}

	public RunningJob getRunjob() {
		return runJob;
	}

	@Override
	public void run() {
		try {
			runJob = JobClient.submitJob(job);
			if (job == null) return;
			runJob.waitForCompletion();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
