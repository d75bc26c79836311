package com.aliyun.openservices.odps.jobs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds the fields directly, and JobConf is the only child element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "jobConf"
})
@XmlRootElement(name = "MapReduce")
public class MapReduceTask extends Task {

    // The field is marked required in the mapping but stays null until setJobConf is called.
    @XmlElement(name = "JobConf", required = true)
    protected MapReduceJobConf jobConf;

    // This constructor is only reached by JAXB through reflection, hence the unused warning
    // suppression.
    @SuppressWarnings("unused")
    MapReduceTask() {
    }

    /**
     * 构造 MapReduceTask 实例。
     *
     * @param taskName
     *     任务名。
     */
    public MapReduceTask(String taskName) {
        // jobConf is not created here and stays null until set.
        super(taskName);
    }

    /**
     * Gets the value of the jobConf property.
     *
     * @return possible object is {@link MapReduceJobConf }
     */
    public MapReduceJobConf getJobConf() {
        return jobConf;
    }

    /**
     * Sets the value of the jobConf property.
     *
     * @param value
     *     allowed object is {@link MapReduceJobConf }
     */
    public void setJobConf(MapReduceJobConf value) {
        this.jobConf = value;
    }
}
