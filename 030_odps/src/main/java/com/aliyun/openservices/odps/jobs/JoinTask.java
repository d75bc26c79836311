/*
 * JAXB binding for a JOINTASK task element with a single plan child. The mapping sits on the
 * setter, so unmarshalled plans pass through TrimmedStringXmlAdapter.
 */
package com.aliyun.openservices.odps.jobs;

import com.aliyun.openservices.odps.jobs.internal.TrimmedStringXmlAdapter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "JOINTASK")
@XmlType(name = "", propOrder = {
        "plan"
})
public class JoinTask extends Task {

    // Package-private no-argument constructor that JAXB uses when unmarshalling.
    JoinTask() {
    }

    /**
     * 构造 JoinTask 实例。
     *
     * @param name
     *     任务的名称。
     * @param plan
     *     任务的执行计划。
     */
    public JoinTask(String name, String plan) {
        super(name);
        // The constructor assigns the plan through the setter, which is where its XML mapping is
        // declared.
        setPlan(plan);
    }

    private String method;

    private String plan;

    @XmlElement(name = "plan")
    @XmlJavaTypeAdapter(TrimmedStringXmlAdapter.class)
    public void setPlan(String plan) {
        this.plan = plan;
    }

    public String getPlan() {
        return plan;
    }
}
