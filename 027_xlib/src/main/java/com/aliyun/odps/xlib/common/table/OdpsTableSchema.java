/*
 * Captures a snapshot of an ODPS table's metadata. getTableSchema resolves a plain or
 * project-qualified name through the session and reloads the Table. load then copies the name,
 * comment, owner, times, project, lifecycle, columns, partition columns and virtual-view flag into
 * fields. Most getters return these copies, but getCreateTime and getLastModifiedTime read the
 * held Table again, so load must run before either of them is called.
 */
package com.aliyun.odps.xlib.common.table;

import com.aliyun.odps.Column;
import com.aliyun.odps.Table;
import com.aliyun.odps.xlib.session.OdpsSession;

import java.util.Date;
import java.util.List;

/**
 * Schema information of an odps table.
 *
 */
public class OdpsTableSchema {
	/**
	 * Kept so the Date getters can read the source table; it stays null until load runs.
	 */
	public Table table;
	private String tableName;
	private String comment;
	private String owner;
	private Integer createTime;
	private Integer lastModifiedTime;
	private String project;
	private Long lifeCycle;
	List<Column> columns;
	private List<Column> partitionKeys;
	
	private boolean IsVirtualView=false;	

    public void load(Table table){
		this.table=table;

		tableName = table.getName();
        comment = table.getComment();
        owner = table.getOwner();
        // Stores the creation time in epoch milliseconds cast to int; getCreateTime does not use
        // this field, and only toString prints it.
        createTime = (int) table.getCreatedTime().getTime();
		Date time=null;
		// Takes the later of the data and meta modification times; on a tie the meta time wins,
		// the same choice getLastModifiedTime makes.
		if(table.getLastDataModifiedTime().compareTo(table.getLastMetaModifiedTime())<=0)
			time=table.getLastMetaModifiedTime();
		else
			time=table.getLastDataModifiedTime();
        lastModifiedTime = (int) time.getTime();
        project = table.getProject();
        lifeCycle = table.getLife();
        columns = table.getSchema().getColumns();
        partitionKeys = table.getSchema().getPartitionColumns();
        IsVirtualView=table.isVirtualView();
    }

    /**
	 * return this table's schema information
	 *
	 * @param tableName,tablename should be like odps_table or project.odps_table
	 * @throws Exception if the project or table part of tableName is empty
	 */
	static OdpsTableSchema getTableSchema(String tableName) throws Exception {
        // For a qualified name such as proj.tbl, the first two dot-separated parts are the project
        // and the table; an empty side, as in .tbl, throws.
        if(tableName.contains(".")){
            String[] names=tableName.split("\\.");
            String pName=names[0];
            String tName=names[1];
            if(pName.isEmpty() || tName.isEmpty()) {
                throw new Exception("table name error!");
            }
            Table table = OdpsSession.getOdps().tables().get(pName, tName);
            // Fetches the table's current metadata before load reads it.
            table.reload();
            OdpsTableSchema otable=new OdpsTableSchema();
            otable.load(table);
            return otable;
        }else{
            // Unqualified names resolve in the session's current project.
            Table table = OdpsSession.getOdps().tables().get(OdpsSession.getProject().getName(), tableName);
            table.reload();
            OdpsTableSchema otable=new OdpsTableSchema();
            otable.load(table);
            return otable;
        }

	}
	
	public String getProject(){
		return project;
	}
	
	public Long getLifeCycle(){
		return lifeCycle;
	}
	
    public String getTableName() {
        return tableName;
    }

    public String getComment() {
        return comment;
    }

    public String getOwner() {
        return owner;
    }

    public Date getCreateTime() {
        return table.getCreatedTime();
    }

	public Date getLastModifiedTime() {
		Date lastDataModifiedTime =  table.getLastDataModifiedTime();
		Date lastMetaModifiedTime = table.getLastMetaModifiedTime();
		//return the latest modified time
		return lastDataModifiedTime.compareTo(lastMetaModifiedTime) <=0 ? lastMetaModifiedTime : lastDataModifiedTime;
	}

    public List<Column> getColumns(){
        return columns;
    }

    public List<Column> getPartitionKeys(){return partitionKeys;}

	public boolean IsVirtualView(){return IsVirtualView;}

    @Override
    public String toString() {
        return "OdpsTable{" +
                "tableName=" + tableName +
                ", comment=" + comment +
                ", owner=" + owner +
                ", createTime=" + createTime +
                ", lastModifiedTime=" + lastModifiedTime +
                ", columns=" + columns +
                ", partitionKeys=" + partitionKeys +
                '}';
    }

}
