/*
 * Describes a task that runs a named sub-job, bound by JAXB to a SubJob element whose children
 * appear in the order job name, cron expression, parameters. The task name goes to Task and the
 * job name to setJobName, and each setter asserts its argument before storing it. addParameter
 * creates the parameter container on first use, so callers can add properties one at a time
 * without making it first.
 */
package com.aliyun.openservices.odps.jobs;

import com.aliyun.openservices.odps.common.utils.CodingUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "jobName",
        "cronExpression",
        "parameters"
})
@XmlRootElement(name = "SubJob")
public class SubJobTask extends Task {

    @XmlElement(name = "JobName")
    private String jobName;

    @XmlElement(name = "CronExpression")
    private String cronExpression;

    // Marked required for the XML schema, but stays null until addParameter or setParameters runs.
    @XmlElement(name = "Parameters", required = true)
    protected SubJobParameters parameters;

    // Package-private no-argument constructor for JAXB unmarshalling; it leaves every field null.
    SubJobTask() {
    }

    public SubJobTask(String taskName, String jobName) {
        super(taskName);
        setJobName(jobName);
    }

    public void addParameter(Property parameter) {
        CodingUtils.assertParameterNotNull(parameter, "parameter");
        // Creates the container on first use, so the first addParameter call on a new task does
        // not meet a null.
        if (parameters == null) {
            parameters = new SubJobParameters();
        }
        parameters.addParameter(parameter);
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        CodingUtils.assertStringNotNullOrEmpty(jobName, "jobName");
        this.jobName = jobName;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        CodingUtils.assertStringNotNullOrEmpty(cronExpression, "cronExpression");
        this.cronExpression = cronExpression;
    }

    public SubJobParameters getParameters() {
        return parameters;
    }

    // Replaces the whole container, which drops any parameters added earlier through addParameter.
    public void setParameters(SubJobParameters parameters) {
        CodingUtils.assertParameterNotNull(parameters, "parameters");
        this.parameters = parameters;
    }

}
