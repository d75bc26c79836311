package com.aliyun.openservices.odps.jobs;

import com.aliyun.openservices.odps.jobs.internal.TrimmedStringXmlAdapter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 表示 ODPS 中 SQL 任务。
 */
@XmlRootElement(name = "SQL")
public class SqlTask extends Task {

    /**
     * JAXB needs this no-argument constructor.
     */
    SqlTask() {
    }

    /**
     * 构造一个新的 {@link SqlTask} 实例。
     *
     * @param name
     *     任务名称。
     */
    public SqlTask(String name) {
        // The query stays null until setQuery is called.
        this(name, null);
    }

    /**
     * 构造一个新的 {@link SqlTask} 实例。
     *
     * @param name
     *     任务名称。
     * @param query
     *     查询语句。
     */
    public SqlTask(String name, String query) {
        super(name);
        // This goes through the setter, the same method JAXB uses for Query.
        setQuery(query);
    }

    private String query;

    /**
     * 获取查询语句。
     *
     * @return 查询语句。
     */
    public String getQuery() {
        return query;
    }

    /**
     * 设置查询语句。
     *
     * @param query
     *     查询语句。
     */
    @XmlElement(name = "Query")
    @XmlJavaTypeAdapter(TrimmedStringXmlAdapter.class)
    public void setQuery(String query) {
        this.query = query;
    }
}
