/*
 * Admin task whose only payload is a Command string. JAXB writes it straight from the field as a
 * "Command" element under an "Admin" root, and the public constructor and the setter both reject a
 * null or empty command.
 */
package com.aliyun.openservices.odps.jobs;

import com.aliyun.openservices.odps.common.utils.CodingUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Admin")
@XmlAccessorType(XmlAccessType.FIELD)
public class AdminTask extends Task {

  @XmlElement(name = "Command")
  private String command;

  /**
   * Performs no check, so an instance built this way has a null command until setCommand is
   * called.
   */
  AdminTask() {

  }

  public AdminTask(String taskName, String command) {
    super(taskName);
    setCommand(command);
  }

  public String getCommand() {
    return command;
  }

  public void setCommand(String command) {
    CodingUtils.assertStringNotNullOrEmpty(command, "command");
    this.command = command;
  }
}
