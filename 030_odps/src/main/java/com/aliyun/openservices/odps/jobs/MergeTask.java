package com.aliyun.openservices.odps.jobs;

import com.aliyun.openservices.odps.jobs.internal.TrimmedStringXmlAdapter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 表示 ODPS 的合并任务。
 */
@XmlRootElement(name = "Merge")
public class MergeTask extends Task {

    /**
     * JAXB needs this no-argument constructor.
     */
    MergeTask() {

    }

    /**
     * 创建一个新的合并任务实例。
     *
     * @param name
     *     任务的名称。
     */
    public MergeTask(String name) {
        // The table stays null until setTable is called.
        this(name, null);
    }

    /**
     * 创建一个新的合并任务实例。
     *
     * @param name
     *     任务名称。
     * @param table
     *     表名。
     */
    public MergeTask(String name, String table) {
        super(name);
        // This assigns the field directly. The setter does the same thing, so the result matches.
        this.table = table;
    }

    private String table;

    /**
     * 获取表名。
     *
     * @return 表名。
     */
    public String getTable() {
        return table;
    }

    /**
     * 设置表名。
     *
     * @param table
     *     表名。
     */
    @XmlElement(name = "TableName")
    @XmlJavaTypeAdapter(TrimmedStringXmlAdapter.class)
    public void setTable(String table) {
        this.table = table;
    }
}
