/*
 * Backup task that carries one command string. JAXB binds the command through setCommand as a
 * "Command" element and passes it through TrimmedStringXmlAdapter.
 */
package com.aliyun.openservices.odps.jobs;

import com.aliyun.openservices.odps.jobs.internal.TrimmedStringXmlAdapter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "Backup")
public class BackupTask extends Task {

  private String command;

  BackupTask() {
  }

  public BackupTask(String name) {
    super(name);
  }

  /**
   * Stores the command as given with no check, so null and empty values are accepted here.
   */
  public BackupTask(String name, String command) {
    super(name);
    this.command = command;
  }

  public String getCommand() {
    return command;
  }

  @XmlElement(name = "Command")
  @XmlJavaTypeAdapter(TrimmedStringXmlAdapter.class)
  public void setCommand(String command) {
    this.command = command;
  }
}
