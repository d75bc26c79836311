/*
 * Syntax tree node for one privilege in a grant-style statement, holding a PrivilegeType. Each
 * enum constant lists the object types it can apply to and is marked enabled when that list is
 * non-empty or when enabled is given directly. privilegeFor answers which privileges apply to a
 * given object type.
 */
package com.aliyun.odps.compiler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Privilege extends SyntaxTreeNode {
  public enum PrivilegeType {
    /**
     * Type names are resolved with ObjectType.valueOf when the enum loads, so a misspelt name here
     * throws IllegalArgumentException and makes the enum unusable.
     */
    ALL("DATABASE", "PROJECT", "FUNCTION", "TABLE", "INSTANCE", "JOB", "RESOURCE", "VOLUME",
        "OFFLINEMODEL", "ONLINEMODEL", "XFLOW", "BACKUP", "PACKAGE", "TOPOLOGY", "MATRIX",
        "STREAMJOB"),

    READ("DATABASE", "PROJECT", "FUNCTION", "INSTANCE", "JOB", "RESOURCE", "VOLUME", "OFFLINEMODEL",
        "ONLINEMODEL", "XFLOW", "BACKUP", "PACKAGE", "TOPOLOGY", "MATRIX", "STREAMJOB"),
    WRITE("DATABASE", "PROJECT", "FUNCTION", "INSTANCE", "JOB", "RESOURCE", "VOLUME", "OFFLINEMODEL",
        "ONLINEMODEL", "XFLOW", "MATRIX", "STREAMJOB"),
    LIST("DATABASE", "PROJECT"),

    CREATETABLE("PROJECT"),
    CREATEINSTANCE("PROJECT"),
    CREATEFUNCTION("PROJECT"),
    CREATERESOURCE("PROJECT"),
    CREATEJOB("PROJECT"),
    CREATEVOLUME("PROJECT"),
    CREATEOFFLINEMODEL("PROJECT"),
    CREATEONLINEMODEL("PROJECT"),
    CREATEEVENT("PROJECT"),
    CREATEBACKUP("PROJECT"),
    CREATESTREAM("PROJECT"),
    CREATETOPOLOGY("PROJECT"),
    CREATEMATRIX("PROJECT"),
    CREATEXFLOW("PROJECT"),
    CREATESTREAMJOB("PROJECT"),
    SHOWRECYCLEBIN("PROJECT"),
    PURGEALL("PROJECT"),

    DESCRIBE("TABLE"),
    SELECT("TABLE"),
    ALTER("TABLE"),
    UPDATE("TABLE"),
    INDEX("TABLE"),
    ODPSLOCK("TABLE"),
    DROP("TABLE"),
    SHOWCHANGELOGS("TABLE"),
    UNDOREDO("TABLE"),
    PURGETABLE("TABLE"),

    DOWNLOAD("TABLE", "INSTANCE", "RESOURCE", "FUNCTION", "PACKAGE", "VOLUME", "ONLINEMODEL",
        "OFFLINEMODEL", "TOPOLOGY", "MATRIX", "XFLOW", "STREAMJOB"),
    EXECUTE("FUNCTION", "JOB", "RESOURCE", "ONLINEMODEL", "XFLOW"),
    DELETE("FUNCTION", "INSTANCE", "JOB", "RESOURCE", "VOLUME", "OFFLINEMODEL", "ONLINEMODEL", "XFLOW", "BACKUP",
        "TOPOLOGY", "MATRIX", "STREAMJOB"),

    /**
     * Enabled explicitly while listing no object types, so privilegeFor never returns it.
     */
    SETDATALABEL(true),

    /**
     * These three take the varargs constructor with no arguments, so they have no object types and
     * enabled stays false.
     */
    CREATE,
    SHOW_DATABASE,
    INSERT;

    boolean enabled = false;
    Set<PrivilegeObject.ObjectType> objectTypes = new HashSet<PrivilegeObject.ObjectType>();

    PrivilegeType(String... availableType) {
      for (String t : availableType) {
        objectTypes.add(PrivilegeObject.ObjectType.valueOf(t));
      }
      enabled = !objectTypes.isEmpty();
    }

    PrivilegeType(boolean enabled) {
      this.enabled = enabled;
    }

    /**
     * Walks the constants in declaration order. For example, TABLE yields ALL, DESCRIBE through
     * PURGETABLE, then DOWNLOAD, while SCHEMA, URI and SERVER yield an empty list because no
     * constant names them.
     */
    static List<PrivilegeType> privilegeFor(PrivilegeObject.ObjectType objectType) {
      List<PrivilegeType> result = new ArrayList<PrivilegeType>();
      for (PrivilegeType pt : PrivilegeType.values()) {
        if (pt.objectTypes.contains(objectType)) {
          result.add(pt);
        }
      }
      return result;
    }
  }

  PrivilegeType type;

  Privilege(ParseTreeInfo pt, PrivilegeType type) {
    super(pt);
    this.type = type;
  }

  @Override
  public String toString() {
    // Prints the bare enum constant name, e.g. "SELECT".
    return type.name();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
