/*
 * Carries what the planner knows about one user-defined join, built once through create and passed
 * to plan nodes. Only the two collations can change afterwards, through their setters; every other
 * field is fixed at construction. UserResource names one needed resource and compares by project
 * and resource name. hashCode uses only the class name, properties and resources, and toString
 * adds the drive side to those.
 */
package com.aliyun.odps.lot.cbo.rel.core;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;

/**
 * What a user-defined join carries: the join class, its resources and properties, which side
 * drives, the collations each side must have, and the parameters and row types of both sides.
 */
public class UserDefineJoinInfo {

  /** A resource the join class needs, named by project and resource name. */
  public static class UserResource {
    private final String project;
    private final String resourceName;

    public UserResource(String project, String resourceName) {
      this.project = project;
      this.resourceName = resourceName;
    }

    public String getProject() {
      return project;
    }

    public String getResourceName() {
      return resourceName;
    }

    @Override
    public boolean equals(Object o) {
      // instanceof also rejects null, so equals(null) returns false.
      if (!(o instanceof UserResource)) {
        return false;
      }
      UserResource other = (UserResource) o;
      // Objects.equals lets either part be null: two resources with a null project and the same
      // name are equal.
      return Objects.equals(project, other.project)
          && Objects.equals(resourceName, other.resourceName);
    }

    @Override
    public int hashCode() {
      return Objects.hash(project, resourceName);
    }

    @Override
    public String toString() {
      // For example, project p and resource r print as p/r; a null part prints as null.
      return project + "/" + resourceName;
    }
  }

  private final String className;
  private final List<UserResource> userResources;
  private final Map<String, String> properties;
  /**
   * Returned by hasMapJoinHint; it takes no part in hashCode or toString.
   */
  private final boolean mapJoinHint;
  /**
   * The only flag that appears in toString.
   */
  private final boolean leftDrive;
  /**
   * When true, UserDefinedJoin outputs its own declared row type instead of the left-then-right
   * field layout, and blocks predicate pushdown through the join.
   */
  private final boolean schemaFromSelf;
  /**
   * Not final: setLeftCollation can replace it after construction, as setRightCollation does for
   * the right side.
   */
  private RelCollation leftCollation;
  private RelCollation rightCollation;
  private final RelDataType leftParamRowType;
  private final RelDataType rightParamRowType;
  private final List<RexNode> leftParam;
  private final List<RexNode> rightParam;
  private final RelDataType leftRowType;
  private final RelDataType rightRowType;
  private final List<RexNode> leftRexNode;
  private final List<RexNode> rightRexNode;

  /**
   * Private so that instances come only from create; the lists and map are stored as passed, so
   * later changes the caller makes to them show up here.
   */
  private UserDefineJoinInfo(String className, List<UserResource> userResources,
                             Map<String, String> properties, boolean mapJoinHint,
                             boolean leftDrive, boolean schemaFromSelf,
                             RelCollation leftCollation, RelCollation rightCollation,
                             RelDataType leftParamRowType, RelDataType rightParamRowType,
                             List<RexNode> leftParam, List<RexNode> rightParam,
                             RelDataType leftRowType, RelDataType rightRowType,
                             List<RexNode> leftRexNode, List<RexNode> rightRexNode) {
    this.className = className;
    this.userResources = userResources;
    this.properties = properties;
    this.mapJoinHint = mapJoinHint;
    this.leftDrive = leftDrive;
    this.schemaFromSelf = schemaFromSelf;
    this.leftCollation = leftCollation;
    this.rightCollation = rightCollation;
    this.leftParamRowType = leftParamRowType;
    this.rightParamRowType = rightParamRowType;
    this.leftParam = leftParam;
    this.rightParam = rightParam;
    this.leftRowType = leftRowType;
    this.rightRowType = rightRowType;
    this.leftRexNode = leftRexNode;
    this.rightRexNode = rightRexNode;
  }

  /**
   * Shortcut for building the UserResource entries that create takes.
   */
  public static UserResource of(String project, String resourceName) {
    return new UserResource(project, resourceName);
  }

  /**
   * Takes sixteen arguments in fixed order, with each left value directly before its right
   * counterpart; swapping two arguments of the same type still compiles but mixes up the sides.
   */
  public static UserDefineJoinInfo create(String className, List<UserResource> userResources,
                                          Map<String, String> properties, boolean mapJoinHint,
                                          boolean leftDrive, boolean schemaFromSelf,
                                          RelCollation leftCollation, RelCollation rightCollation,
                                          RelDataType leftParamRowType,
                                          RelDataType rightParamRowType,
                                          List<RexNode> leftParam, List<RexNode> rightParam,
                                          RelDataType leftRowType, RelDataType rightRowType,
                                          List<RexNode> leftRexNode, List<RexNode> rightRexNode) {
    return new UserDefineJoinInfo(className, userResources, properties, mapJoinHint, leftDrive,
        schemaFromSelf, leftCollation, rightCollation, leftParamRowType, rightParamRowType,
        leftParam, rightParam, leftRowType, rightRowType, leftRexNode, rightRexNode);
  }

  public String getClassName() {
    return className;
  }

  public List<UserResource> getUserResources() {
    return userResources;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public boolean hasMapJoinHint() {
    return mapJoinHint;
  }

  public boolean isLeftDrive() {
    return leftDrive;
  }

  public boolean isSchemaFromSelf() {
    return schemaFromSelf;
  }

  public RelCollation getLeftCollation() {
    return leftCollation;
  }

  /**
   * Does not affect hashCode, which ignores both collations.
   */
  public void setLeftCollation(RelCollation leftCollation) {
    this.leftCollation = leftCollation;
  }

  public void setRightCollation(RelCollation rightCollation) {
    this.rightCollation = rightCollation;
  }

  public RelCollation getRightCollation() {
    return rightCollation;
  }

  public RelDataType getLeftParamRowType() {
    return leftParamRowType;
  }

  public RelDataType getRightParamRowType() {
    return rightParamRowType;
  }

  public List<RexNode> getLeftParam() {
    return leftParam;
  }

  public List<RexNode> getRightParam() {
    return rightParam;
  }

  public RelDataType getLeftRowType() {
    return leftRowType;
  }

  public RelDataType getRightRowType() {
    return rightRowType;
  }

  public List<RexNode> getLeftRexNode() {
    return leftRexNode;
  }

  public List<RexNode> getRightRexNode() {
    return rightRexNode;
  }

  /** Matches the equality OdpsJoinItem uses: class name, properties and resources. */
  @Override
  public int hashCode() {
    // Flags, collations, row types and expressions are left out, so two infos that differ only
    // there hash alike; the properties map and resource list feed the hash, so changing them while
    // the info sits in a hashed collection would lose it.
    return Objects.hash(className, properties, userResources);
  }

  @Override
  public String toString() {
    // For example, class C with properties {k=v}, one resource p/r and left drive prints as
    // {class=C, properties={k=v}, resources=[p/r], leftDrive=true}.
    return "{class=" + className + ", properties=" + properties + ", resources=" + userResources
        + ", leftDrive=" + leftDrive + "}";
  }
}
