/*
 * JAXB binding for an Instance XML element. Its fields map the Name, StartTime, EndTime, Status
 * and Owner child elements, and JaxbDateSerializer converts the two dates.
 */
package com.aliyun.openservices.odps.jobs;

import com.aliyun.openservices.odps.common.parser.JaxbDateSerializer;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "Instance")
public class JobInstanceInfo {

    @XmlElement(name = "Name")
    private String name;

    @XmlElement(name = "StartTime")
    @XmlJavaTypeAdapter(JaxbDateSerializer.class)
    private Date startTime;

    @XmlElement(name = "EndTime")
    @XmlJavaTypeAdapter(JaxbDateSerializer.class)
    private Date endTime;

    @XmlElement(name = "Status")
    private String status;

    @XmlElement(name = "Owner")
    private String owner;

    /**
     * JAXB needs a no-argument constructor to create the object before it fills the fields.
     */
    public JobInstanceInfo() {

    }

    /**
     * The raw string is converted on every call; an unknown value gives null, and a missing Status
     * element throws NullPointerException.
     */
    public JobInstance.Status getStatus() {
        return JobInstance.Status.fromString(status);
    }

    public String getName() {
        return name;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getOwner() {
        return owner;
    }
}
