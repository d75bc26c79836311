/*
 * Read-only model of a task's progress report, unmarshalled by JAXB from a Progress element. The
 * tree has three levels: the root lists SysJob elements, each SysJob lists SysTask elements, and
 * each SysTask carries its name as an attribute plus three instance counts as child elements.
 * There are no setters, so values arrive only through JAXB field access.
 */
package com.aliyun.openservices.odps.jobs;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Progress")
@XmlAccessorType(XmlAccessType.FIELD)
public class TaskProgress {
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class SysTask {
		@XmlAttribute(name = "Name")
		private String name;
		/**
		 * The count fields are primitive int, so each one reads as 0 when its element is absent
		 * from the XML.
		 */
		@XmlElement(name = "TerminatedSysInstances")
		private int terminatedSysInstances;
		@XmlElement(name = "RunningSysInstances")
		private int runningSysInstances;
		@XmlElement(name = "TotalSysInstances")
		private int totalSysInstances;

		public String getName() {
			return name;
		}

		public int getTerminatedSysInstances() {
			return terminatedSysInstances;
		}

		public int getRunningSysInstances() {
			return runningSysInstances;
		}

		public int getTotalSysInstances() {
			return totalSysInstances;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class SysJob {
		@XmlAttribute(name = "Name")
		private String name;
		/**
		 * Starts empty rather than null, so a job with no SysTask children gives an empty list.
		 */
		@XmlElement(name = "SysTask")
		private List<SysTask> sysTasks = new LinkedList<SysTask>();

		public String getName() {
			return name;
		}

		public List<SysTask> getSysTasks() {
			return sysTasks;
		}
	}

	/**
	 * The getter returns this list itself, so changes made by a caller show up in the object.
	 */
	@XmlElement(name = "SysJob")
	private List<SysJob> sysJobs = new LinkedList<SysJob>();

	public List<SysJob> getSysJobs() {
		return sysJobs;
	}

}
