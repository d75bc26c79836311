/*
 * Holds one point of a Fuxi instance scatter chart: the job and task it belongs to, its colour and
 * id, its timing, its input and output volumes, and a link to the source FuxiInstance. Numeric
 * fields are Long wrappers, so a missing value stays null rather than becoming zero.
 */
package com.aliyun.odps.studio.job.analysis;

import com.alibaba.fastjson.annotation.JSONField;
import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.job.detail.FuxiInstance;

public class FuxiInstanceScatterData {

    private String jobName;// fuxi job name
    private String tName;// fuxi task name
    private String color;
    private String id;
    private Long sT;// start time
    private Long eT;// end time
    /**
     * Set independently of sT and eT; no method here derives it from them.
     */
    private Long latency;// run time
    private Long inBytes;// inputBytes
    private Long outBytes;// outputBytes
    private Long inRecords;// inputRecords
    private Long outRecords;//outputRecords
    /**
     * fastjson does not fill this field when parsing JSON, so a deserialized point has a null
     * fuxiInstance until setFuxiInstance links it again.
     */
    @InstanceUtil.SerializeIgnore
    @JSONField(deserialize = false)
    private FuxiInstance fuxiInstance;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The accessor names follow the field names as written (getsT, geteT, getTName). Bean-based
     * serializers derive property names from accessors, so renaming them may change the JSON keys.
     */
    public Long getsT() {
        return sT;
    }

    public void setsT(Long sT) {
        this.sT = sT;
    }

    public Long geteT() {
        return eT;
    }

    public void seteT(Long eT) {
        this.eT = eT;
    }

    public Long getLatency() {
        return latency;
    }

    public void setLatency(Long latency) {
        this.latency = latency;
    }

    public Long getInBytes() {
        return inBytes;
    }

    public void setInBytes(Long inBytes) {
        this.inBytes = inBytes;
    }

    public Long getOutBytes() {
        return outBytes;
    }

    public void setOutBytes(Long outBytes) {
        this.outBytes = outBytes;
    }

    public Long getInRecords() {
        return inRecords;
    }

    public void setInRecords(Long inRecords) {
        this.inRecords = inRecords;
    }

    public Long getOutRecords() {
        return outRecords;
    }

    public void setOutRecords(Long outRecords) {
        this.outRecords = outRecords;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getTName() {
        return tName;
    }

    public void setTName(String tName) {
        this.tName = tName;
    }

    public FuxiInstance getFuxiInstance() {
        return fuxiInstance;
    }

    public void setFuxiInstance(FuxiInstance fuxiInstance) {
        this.fuxiInstance = fuxiInstance;
    }

}
