package com.aliyun.openservices.odps.jobs;

import com.aliyun.openservices.odps.jobs.internal.TrimmedStringXmlAdapter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 一种特殊的 SQL 任务，用于对 SQL 语句进行代价估值。
 */
@XmlRootElement(name = "SQLCost")
public class SqlCostTask extends Task {

    private void init() {
        // This adds the sqlcostmode property to the task configuration on each call.
        getConfig().addProperty(new Property("sqlcostmode", "sqlcostmode"));
    }

    /**
     * This JAXB constructor does not call init, so the property is added only by the public
     * constructors.
     */
    SqlCostTask() {
    }

    /**
     * 构造一个新的 {@link SqlCostTask} 实例。
     * 
     * @param name
     *            任务名称。
     */
    public SqlCostTask(String name) {
        this(name, null);
        init();
    }

    /**
     * 构造一个新的 {@link SqlCostTask} 实例。
     *
     * @param name
     *            任务名称。
     * @param query
     *            查询语句。
     */
    public SqlCostTask(String name, String query) {
        super(name);
        // This runs after super(name), so getConfig is called on a fully built Task.
        init();
        this.query = query;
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
     *            查询语句。
     */
    @XmlElement(name = "Query")
    @XmlJavaTypeAdapter(TrimmedStringXmlAdapter.class)
    public void setQuery(String query) {
        this.query = query;
    }

}
