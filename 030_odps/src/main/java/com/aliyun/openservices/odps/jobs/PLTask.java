package com.aliyun.openservices.odps.jobs;

import com.aliyun.openservices.odps.jobs.internal.TrimmedStringXmlAdapter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 表示 ODPS 中 PL/SQL 任务。
 */
@XmlRootElement(name = "PLSQL")
public class PLTask extends Task {

    /**
     * JAXB needs this no-argument constructor.
     */
    PLTask() {
    }

    /**
     * 构造一个新的 {@link PLTask} 实例。
     *
     * @param name
     *     任务名称。
     */
    public PLTask(String name) {
        // The statement stays null until setStatement is called.
        this(name, null);
    }

    /**
     * 构造一个新的  {@link PLTask} 实例。
     *
     * @param name
     *     任务名称。
     * @param statement
     *     任务的语句内容。
     */
    public PLTask(String name, String statement) {
        super(name);
        // This goes through the setter, the same method JAXB uses for Statement.
        setStatement(statement);
    }

    private String statement;

    /**
     * 获取任务的语句内容。
     *
     * @return 语句内容。
     */
    public String getStatement() {
        return statement;
    }

    /**
     * 设置任务的语句内容。
     *
     * @param statement
     *     语句内容。
     */
    @XmlElement(name = "Statement")
    @XmlJavaTypeAdapter(TrimmedStringXmlAdapter.class)
    public void setStatement(String statement) {
        this.statement = statement;
    }
}
