/*
 * Parses an ADD resource command such as add jar <path> [comment <text>] [flags]. For jars only,
 * it installs the jar into the local-run area of the default project, which comes from the shared
 * Context. The constructor trims the command, reads the type from its second word and splits it
 * into commandTokens, and process then dispatches on that type. A jar install writes a one-line
 * DDL file and copies the local jar, both at paths from LocalRunConfigs, and skips both when
 * either already exists unless the -f flag is given.
 */
package com.aliyun.odps.sqltask.localrun.operation;

import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.StringTokenizer;

public class AddResource {
  public static Logger logger = ConsoleLogger.createLogger();
  public static enum ResourceType {File, Archive, Table, Jar, Py}
  protected String rawCommand = null;
  protected List<String> commandTokens = new ArrayList<>();
  protected AddResource.ResourceType resourceType = null;
  protected String comment = null;
  protected List<String> flags = new ArrayList<>();
  protected String defaultProject = null;

  /**
   * Checks only the first two whitespace-separated words, ignoring case, so "ADD Jar x.jar" passes
   * while "add" alone or "add view v" returns false; nothing after the type word is checked.
   */
  public static boolean isAddResourceCommand(String command) {
    Scanner s  = new Scanner(command.toLowerCase());
    String token = "";
    if (s.hasNext()) {
      token = s.next().trim();
    }
    else  {
      return false;
    }

    if (!token.equals( "add")) {
      return false;
    }

    if (s.hasNext()) {
      token = s.next().trim();
    }
    else {
      return false;
    }

    return token.equals("file") || token.equals("archive") || token.equals("table")
            || token.equals("jar") || token.equals("py");
  }

  /**
   * Expects a command that passes isAddResourceCommand, because getResourceType throws
   * IllegalArgumentException for any other type word; Context must already hold an Odps instance.
   */
  public AddResource(String command) {
    this.rawCommand = command.trim();
    resourceType = getResourceType(command);
    Odps odps = Context.getInstance().getOdps();
    defaultProject = odps.getDefaultProject();
    splitCommand();
  }

  public void process() {
    // Only Jar is implemented; File, Archive, Py and Table fall through to default and throw a
    // RuntimeException naming the type.
    switch (resourceType) {
      case Jar:
        processAddJar();
        break;
      case File:
      case Archive:
      case Py:
      case Table:
      default:
        throw new RuntimeException("Not yet support adding resource for type: " + resourceType);
    }
  }

  private void processAddJar() {
    // Token 2 is the local jar path, so the command needs at least three tokens; only its last
    // path component is used as the installed name, so lib/udf.jar becomes udf.jar.
    String localJarPath = commandTokens.get(2);
    File localJarFile = new File(localJarPath);
    String jarName = localJarFile.getName();
    int flagStart = 3;
    // An optional "comment <text>" clause takes tokens 3 and 4 and moves flags to start at 5: add
    // jar a.jar comment 'my udf' -f gives comment "my udf" and flags [-f].
    if (commandTokens.size() >= 4 && commandTokens.get(3).equalsIgnoreCase("comment")) {
      flagStart = 5;
      comment = commandTokens.get(4);
    }

    for (int flagIndex = flagStart; flagIndex < commandTokens.size(); ++flagIndex) {
      this.flags.add(commandTokens.get(flagIndex));
    }

    String jarDdlPath = LocalRunConfigs.getJarDdlPath(defaultProject, jarName);
    String jarPath = LocalRunConfigs.getJarPath(defaultProject, jarName);
    File jarDdlFile = new File(jarDdlPath);
    File jarFile = new File(jarPath);
    // Either an existing DDL file or an existing copied jar counts as already installed; -f
    // rewrites both, and the warning below is still logged in that case.
    boolean alreadyExists = jarDdlFile.exists() || jarFile.exists();
    if (flags.contains("-f") || !alreadyExists) {
      try (PrintWriter writer = new PrintWriter(jarDdlPath)) {
        String ddlContent = "add JAR 'JAR/" + jarName + "';";
        writer.print(ddlContent);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }

      try {
        // Files.copy without REPLACE_EXISTING throws FileAlreadyExistsException when the target
        // exists, so the old copy is deleted first when -f forces a reinstall.
        if (jarFile.exists()) {
          jarFile.delete();
        }
        Files.copy(Paths.get(localJarFile.getAbsolutePath()), Paths.get(jarFile.getAbsolutePath()));
      } catch (IOException e) {
        throw new RuntimeException("Failed to copy jar " + localJarPath + " to " + jarPath, e);
      }
    }

    if (alreadyExists) {
      logger.logWarning("Resource file or resource ddl already exists.");
    }
  }

  private ResourceType getResourceType(String command) {
    Scanner s  = new Scanner(command.toLowerCase());
    s.next(); // add
    String token = s.next().trim();
    ResourceType type;
    switch (token) {
      case "file":
        type = ResourceType.File;
        break;
      case "archive":
        type = ResourceType.Archive;
        break;
      case "table":
        type = ResourceType.Table;
        break;
      case "jar":
        type = ResourceType.Jar;
        break;
      case "py":
        type = ResourceType.Py;
        break;
      default:
        throw new IllegalArgumentException("Command with unknown add resource type:" + command);
    }
    return type;
  }

  private boolean isSpace(char ch) {
    return ch == ' ' || ch == '\t';
  }

  // Split the command into several tokens without regarding space inside quotation.
  private void splitCommand() {
    String command = this.rawCommand;
    if (command.endsWith(";")) {
      command = command.substring(0, command.length() - 1);
    }

    // The first quote character found, single or double, is the only one treated as a quote; the
    // other kind stays ordinary text.
    char quotCh = '\0';
    for (int idx = 0; idx < command.length(); ++idx) {
      char curCh = command.charAt(idx);
      if (curCh == '\'' || curCh == '"') {
        quotCh = curCh;
        break;
      }
    }

    if (quotCh == '\0') {
      java.util.StringTokenizer st = new java.util.StringTokenizer(command);
      while (st.hasMoreTokens()) {
        this.commandTokens.add(st.nextToken());
      }
      return;
    }

    // Spaces and tabs inside quotes become '#' so the tokenizer keeps a quoted path whole; each
    // token then loses its enclosing quotes and has '#' turned back into spaces, so add jar 'my
    // lib/a.jar' -f; gives add, jar, my lib/a.jar and -f.
    StringBuffer buf = new StringBuffer(command);
    char replaceCh = '#';
    boolean inQuot = false;
    for (int idx = 0; idx < buf.length(); ++idx) {
      char curCh = buf.charAt(idx);
      if (curCh == quotCh) {
        inQuot = !inQuot;
      } else if(inQuot && isSpace(curCh)) {
        buf.setCharAt(idx, replaceCh);
      }
    }

    java.util.StringTokenizer st = new java.util.StringTokenizer(buf.toString());
    while (st.hasMoreTokens()) {
      String rawToken = st.nextToken().trim();
      if (rawToken.length() >= 2 && rawToken.charAt(0) == quotCh && rawToken.charAt(rawToken.length() - 1) == quotCh) {
        rawToken = rawToken.substring(1, rawToken.length() - 1);
      }
      this.commandTokens.add(rawToken.replace(replaceCh, ' '));
    }
  }
}
