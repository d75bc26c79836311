/*
 * Status report of one task as unmarshalled by JAXB: a name, a type attribute, start and end times
 * converted by JaxbDateSerializer, a status string, and a Histories wrapper holding earlier
 * TaskStatus entries of the same shape. The raw status string is kept as read and turned into the
 * Status enum only when getStatus is called.
 */
package com.aliyun.openservices.odps.jobs;

import com.aliyun.openservices.odps.common.parser.JaxbDateSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class TaskStatus {
	@XmlElement(name = "Name")
	private String name;

	@XmlAttribute(name = "Type")
	private String type;

	@XmlElement(name = "StartTime")
	@XmlJavaTypeAdapter(value = JaxbDateSerializer.class)
	private Date startTime;

	@XmlElement(name = "EndTime")
	@XmlJavaTypeAdapter(value = JaxbDateSerializer.class)
	private Date endTime;

	@XmlElement(name = "Status")
	private String status;

	public static enum Status {
		WAITING("Waiting"), RUNNING("Running"), SUCCESS("Success"), FAILED(
				"Failed"), SUSPENDED("Suspended"), CANCELLED("Cancelled");

		/**
		 * Filled once in the static block from each constant's display text, so lookups use values
		 * like "Running" rather than constant names like RUNNING.
		 */
		private static final Map<String, Status> strToEnum = new HashMap<String, Status>();

		static {
			for (Status t : values()) {
				strToEnum.put(t.toString(), t);
			}
		}

		private String strVal;

		Status(String strVal) {
			this.strVal = strVal;
		}

		/**
		 * Throws NullPointerException on null. An unrecognised string, such as "RUNNING" in
		 * capitals, finds no map entry and returns null.
		 */
		static Status fromString(String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			return strToEnum.get(value);
		}

		@Override
		public String toString() {
			return strVal;
		}
	}

	@XmlElementWrapper(name = "Histories")
	@XmlElement(name = "History")
	private List<TaskStatus> histories = new ArrayList<TaskStatus>();

	public String getTaskName() {
		return name;
	}

	public String getTaskType() {
		return type;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	/**
	 * Returns null when the status text matches no constant, and throws NullPointerException when
	 * no Status element was read.
	 */
	public Status getStatus() {
		return Status.fromString(status);
	}

	public List<TaskStatus> getHistories() {
		return histories;
	}
}
