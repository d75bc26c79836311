/*
 * Plain holder pairing a job's timeline data with its list of per-instance scatter points; both
 * stay null until set, and no logic links them.
 */
package com.aliyun.odps.studio.job.analysis;

import com.aliyun.odps.studio.job.timeline.TimelineData;

import java.util.List;

public class AnalysisData {
	
	private TimelineData timelineData;
	private List<FuxiInstanceScatterData> scatterData;
	
	public TimelineData getTimelineData() {
		return timelineData;
	}
	public void setTimelineData(TimelineData timelineData) {
		this.timelineData = timelineData;
	}
	public List<FuxiInstanceScatterData> getScatterData() {
		return scatterData;
	}
	public void setScatterData(List<FuxiInstanceScatterData> scatterData) {
		this.scatterData = scatterData;
	}
	
	
}
