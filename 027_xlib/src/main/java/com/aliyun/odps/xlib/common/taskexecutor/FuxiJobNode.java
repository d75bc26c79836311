package com.aliyun.odps.xlib.common.taskexecutor;

import java.util.HashMap;
import java.util.Map;

/**
 * 普通FuxiJob构架
 *
 */
public class FuxiJobNode {

	public class ChildMasterResourceNode {
		public int CPU = 100;// Number of CPUs. (1-1000)
		public int Memory = -1;// Memory Size in MiB; (-1 means not set)
	}

	public SysFlagNode SysFlags = null;//系统资源
	/**
	 * System resource flags; the constructor caps the temporary folder at 200 MiB, 209715200
	 * bytes.
	 */
	public class SysFlagNode{
		/* 每个instance 使用的临时文件上限 */
		public String fuxi_JobMaxInternalFolderSize = null;
		public SysFlagNode(){
			fuxi_JobMaxInternalFolderSize = String.valueOf(200 * 1024 * 1024);
		}
	}

	public class DescriptionNode{
		public FuxiPipeNode[] Pipes = new FuxiPipeNode[0];//管道节点数组
		public Map<String, FuxiTaskNode> Tasks = new HashMap<String, FuxiTaskNode>();//任务节点列表
		/**
		 * Written as a field of the serialized job description.
		 */
		public Boolean HandleBrokenPipe = false;
	}
	public String Name = "xlibjobname";//整个Job的名字
	public ChildMasterResourceNode ChildMasterResource = new ChildMasterResourceNode();//表示子节点所需的资源
	public DescriptionNode Description = new DescriptionNode();//Job内容
}
