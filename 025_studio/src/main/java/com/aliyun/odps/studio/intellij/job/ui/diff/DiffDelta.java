/*
 * Accumulates the absolute differences between paired values for four metrics and reports the mean
 * difference per metric. Each add method skips a pair when either side is null, so that pair is
 * left out of both the sum and the count. For example, durations (10, 4) and (3, 7) give a sum of
 * 10 over 2 pairs, so the average is 5.0.
 */
package com.aliyun.odps.studio.intellij.job.ui.diff;

public class DiffDelta {

	/**
	 * Each metric keeps a running sum of absolute differences and, beside it, the number of pairs
	 * counted.
	 */
	private long durationDelta = 0L;
	private long durationNum = 0L;

	private long operatorTimeDelta = 0L;
	private long operatorTimeNum = 0L;

	private long recordsDelta = 0L;
	private long recordsNum = 0L;

	private long bytesDelta = 0L;
	private long bytesNum = 0L;

	public DiffDelta() {

	}

	public void addDurationDelta(Long duration1, Long duration2){
		if(duration1 == null || duration2 == null){
			return;
		}
		durationDelta +=  Math.abs(duration1-duration2);
		durationNum += 1;
	}

	public void addOperatorTimeDelta(Long operatorTime1, Long operatorTime2){
		if(operatorTime1 == null || operatorTime2 == null){
			return;
		}
		operatorTimeDelta +=  Math.abs(operatorTime1-operatorTime2);
		operatorTimeNum += 1;
	}

	public void addRecordDelta(Long records1, Long records2){
		if(records1 == null || records2 == null){
			return;
		}
		recordsDelta +=  Math.abs(records1-records2);
		recordsNum += 1;
	}

	public void addByteDelta(Long bytes1, Long bytes2){
		if(bytes1 == null || bytes2 == null){
			return;
		}
		bytesDelta +=  Math.abs(bytes1-bytes2);
		bytesNum += 1;
	}



	/**
	 * Returns null instead of dividing by zero when no non-null pair was added; the same rule
	 * holds for all four getters.
	 */
	public Double getAvgDurationDelta(){
		if(durationNum != 0){
			return (double)durationDelta/durationNum;
		}else{
			return null;
		}
	}

	public Double getAvgOperatorTimeDelta(){
		if(operatorTimeNum != 0){
			return (double)operatorTimeDelta/operatorTimeNum;
		}else{
			return null;
		}
	}


	public Double getAvgRecordsDelta(){
		if(recordsNum != 0){
			return (double)recordsDelta/recordsNum;
		}else{
			return null;
		}
	}


	public Double getAvgBytesDelta(){
		if(bytesNum != 0){
			return (double)bytesDelta/bytesNum;
		}else{
			return null;
		}
	}
}
