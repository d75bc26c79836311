/*
 * Turns the parsed tree of DDL and privilege statements into a list of protobuf DDLTaskPB
 * messages. generateLots hands the tree to the inherited scan, which dispatches to one of the
 * visit overloads, and each overload appends its tasks to the shared list. Storage and metadata
 * statements are wrapped in a SqlDDL by buildDdlTask, while user, role, label, package and grant
 * statements are wrapped in a PrivDDL by buildPrivTask. The helpers at the end turn names,
 * partition specs, columns, types, principals and properties into protobuf form, and they fall
 * back to defaultProject when a name has no project.
 */
package com.aliyun.odps.compiler;

import alsario.odps.ColumnDescriptionProtos.ColumnDescription;
import alsario.odps.DDLProtos.AlterColumn;
import alsario.odps.DDLProtos.AlterPartition;
import alsario.odps.DDLProtos.AlterTable;
import alsario.odps.DDLProtos.AlterTable.BatchAddPartitions;
import alsario.odps.DDLProtos.AlterTable.BatchDropPartitions;
import alsario.odps.DDLProtos.AlterView;
import alsario.odps.DDLProtos.CreateFunction;
import alsario.odps.DDLProtos.CreateTable;
import alsario.odps.DDLProtos.CreateTableLike;
import alsario.odps.DDLProtos.CreateViewAs;
import alsario.odps.DDLProtos.DescribeTable;
import alsario.odps.DDLProtos.DescribeVariable;
import alsario.odps.DDLProtos.DropFunction;
import alsario.odps.DDLProtos.DropTable;
import alsario.odps.DDLProtos.DropView;
import alsario.odps.DDLProtos.LoadData;
import alsario.odps.DDLProtos.MergePartitions;
import alsario.odps.DDLProtos.MergeSmallFiles;
import alsario.odps.DDLProtos.PurgeTable;
import alsario.odps.DDLProtos.ShowChangeLogs;
import alsario.odps.DDLProtos.ShowPartitions;
import alsario.odps.DDLProtos.ShowRecycleBin;
import alsario.odps.DDLProtos.ShowTableExtended;
import alsario.odps.DDLProtos.ShowTables;
import alsario.odps.DDLProtos.ShowVariables;
import alsario.odps.DDLProtos.StatisticMeta;
import alsario.odps.DDLProtos.TableStatistic;
import alsario.odps.DDLProtos.TruncateTable;
import alsario.odps.DDLProtos.UndoRedoOperation;
import alsario.odps.ExpressionProtos.Constant;
import alsario.odps.KeyValuePropertyProtos;
import alsario.odps.PartitionSpecProtos.PartitionSpec;
import alsario.odps.Privileges;
import alsario.odps.Privileges.AccountProviderDDL;
import alsario.odps.Privileges.AllowDisallowInstallPackageDDL;
import alsario.odps.Privileges.CommonQueryDDL;
import alsario.odps.Privileges.ConditionDesc;
import alsario.odps.Privileges.ConditionItem;
import alsario.odps.Privileges.GrantRevokeDesc;
import alsario.odps.Privileges.GrantRevokeLabelDDL;
import alsario.odps.Privileges.GrantRevokePrivilegesDDL;
import alsario.odps.Privileges.GrantRevokeRoleDDL;
import alsario.odps.Privileges.GrantRevokeSuperDDL;
import alsario.odps.Privileges.PackageDDL;
import alsario.odps.Privileges.PrincipalDDL;
import alsario.odps.Privileges.PrivilegeObjectDesc;
import alsario.odps.Privileges.RoleDDL;
import alsario.odps.Privileges.SetLabelDDL;
import alsario.odps.Privileges.SetLabelDDL.LabelReceptorType;
import alsario.odps.Privileges.ShowLabelGrantsDDL;
import alsario.odps.Privileges.ShowPackageDDL;
import alsario.odps.Privileges.ShowPrivilegesGrantsDDL;
import alsario.odps.Privileges.ShowRoleGrantsDDL;
import alsario.odps.Privileges.ShowUserGroupsDDL;
import alsario.odps.Privileges.TrustedProjectDDL;
import alsario.odps.Privileges.UserDDL;
import alsario.odps.StorageDescriptorProtos;
import alsario.odps.TypeInfoProtos.TypeInfo;
import alsario.odps.TypesProtos;
import alsario.odps.ddltask.Ddltask;
import alsario.odps.ddltask.Ddltask.DDLTaskPB;

import com.aliyun.odps.compiler.PrivilegePrincipal.PrincipalType;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.Order;
import com.aliyun.odps.compiler.meta.ResourceReference;
import com.aliyun.odps.compiler.meta.SerDeInfo;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.operator.OperatorType;
import com.aliyun.odps.compiler.type.AnyType;
import com.aliyun.odps.compiler.type.BinaryType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.lot.cbo.converter.ConvertUtils;
import com.aliyun.odps.meta.model.Cache;
import com.aliyun.odps.utils.StringUtils;
import com.google.protobuf.Message;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The generic context argument is the output list itself, so every visit returns null and reports
 * its result only by appending to that list. A visit that adds nothing, such as one that hits an
 * assert or an unhandled statement type, leaves the list unchanged.
 */
public class DdlLotBuilder extends TreeScanner<Void, List<DDLTaskPB>> {

  /**
   * Project used whenever a statement names an object without a project qualifier. It is stored
   * exactly as given, without lowercasing, unlike explicit project names.
   */
  private String defaultProject;
  /**
   * Maps table variables to cache entries whose names become the signature in DESCRIBE VARIABLE
   * tasks; it is assigned only inside generateLots and stays null until a TableVariableOp is seen.
   */
  private Map<Variable, Cache> varSignature;

  DdlLotBuilder(String defaultProject) {
    this.defaultProject = defaultProject;
  }

  /**
   * Creates a fresh list for each call, so the tasks of one op never mix with those of another,
   * and the caller receives everything the visitors appended for that op's tree.
   */
  List<DDLTaskPB> generateLots(DdlTaskOp ddlTaskOp) {
    List<DDLTaskPB> tasks = new ArrayList<>();
    if (ddlTaskOp instanceof TableVariableOp) {
      // The signature map has to be captured before scanning, because the TableVariableStatement
      // visitor reads it while the tree is walked.
      varSignature = ((TableVariableOp) ddlTaskOp).getVarSignature();
    }
    // Dispatch goes through the inherited TreeScanner: each statement node lands in the matching
    // visit overload below, with the same list passed as the context.
    scan(ddlTaskOp.ast, tasks);
    return tasks;
  }

  @Override
  public Void visit(WhoAmIStatement whoAmIStatement, List<DDLTaskPB> tasks) {
    // WHOAMI carries no arguments, so the request is just the operator wrapped as a privilege
    // task.
    tasks.add(buildPrivTask(CommonQueryDDL
        .newBuilder()
        .setOp(CommonQueryDDL.OperatorType.WHOAMI)
        .build()));
    return null;
  }

  @Override
  public Void visit(LabelManagementStatement labelStatement, List<DDLTaskPB> lotTasks) {
    // Starts as null; a type that falls to the default branch with assertions disabled would add
    // this null to the list.
    DDLTaskPB lotTask = null;
    switch (labelStatement.type) {
      case CLEAR:
        lotTask = buildPrivTask(CommonQueryDDL.newBuilder()
            .setOp(CommonQueryDDL.OperatorType.CLEAREXPIREDGRANTS)
            .build());
        break;
      case SET:
        // The label literal's numeric value is narrowed with intValue, so the stored label is its
        // low 32 bits.
        SetLabelDDL.Builder builder = SetLabelDDL.newBuilder().setLabel(labelStatement.label.value.intValue());
        // A principal takes priority over a table as the label's receiver. If userName is null,
        // the table name is used and labelStatement.table must then be present.
        if (labelStatement.userName != null) {
          // ROLE is the fallback, so any principal type other than USER or GROUP is sent as a role
          // receiver.
          SetLabelDDL.LabelReceptorType type = LabelReceptorType.ROLE;
          if (labelStatement.userName.getType() == PrincipalType.USER) {
            type = LabelReceptorType.USER;
          } else if (labelStatement.userName.getType() == PrincipalType.GROUP) {
            type = LabelReceptorType.USERGROUP;
          }
          builder.setType(type).setName(labelStatement.userName.getName().name());
        } else {
          builder.setType(LabelReceptorType.TABLE).setName(labelStatement.table.name);
        }
        if (labelStatement.category != null) {
          builder.setCategory(labelStatement.category);
        }
        if (labelStatement.columns != null) {
          for (Identifier column : labelStatement.columns) {
            // Column names are lowercased here, while the table name beside them is passed
            // unchanged.
            builder.addColumns(column.name().toLowerCase());
          }
        }
        lotTask = buildPrivTask(builder.build());
        break;
      case GRANT:
      case REVOKE:
        // One builder serves both GRANT and REVOKE; only the GrantRevokeDesc op differs, chosen
        // from the statement type.
        GrantRevokeLabelDDL.Builder grantBuilder = GrantRevokeLabelDDL.newBuilder()
            .setOp(GrantRevokeDesc.newBuilder()
                .setOp(labelStatement.type == LabelManagementStatement.Type.GRANT ? GrantRevokeDesc.OperatorType.GRANT
                    : GrantRevokeDesc.OperatorType.REVOKE))
            .setPrincipal(getPrincipal(labelStatement.userName))
            .setObject(getPrivilegeObject(PrivilegeObject.ObjectType.TABLE, labelStatement.table, labelStatement.columns));
        if (labelStatement.label != null) {
          grantBuilder.setLabel(labelStatement.label.value.intValue());
        }
        if (labelStatement.expired != null) {
          grantBuilder.setExpiredHours(labelStatement.expired.value.intValue());
        }
        // Properties are attached only when the list is both present and non-empty, unlike the
        // SHOW branch, which adds a present but empty list as well.
        if (labelStatement.properties != null && !labelStatement.properties.isEmpty()) {
          grantBuilder.addAllProperties(getProperties(labelStatement.properties));
        }
        lotTask = buildPrivTask(grantBuilder.build());
        break;
      case SHOW:
        // Every filter on SHOW is optional; with none set, the message carries no label, principal
        // or object.
        ShowLabelGrantsDDL.Builder showBuilder = ShowLabelGrantsDDL.newBuilder();
        if (labelStatement.label != null) {
          showBuilder.setLabel(labelStatement.label.value.intValue());
        }
        if (labelStatement.userName != null) {
          showBuilder.setPrincipal(getPrincipal(labelStatement.userName));
        }
        if (labelStatement.table != null) {
          // This two-argument overload passes no columns, so a SHOW request never narrows the
          // table to particular columns.
          showBuilder.setObject(getPrivilegeObject(PrivilegeObject.ObjectType.TABLE, labelStatement.table));
        }
        if (labelStatement.properties != null) {
          showBuilder.addAllProperties(getProperties(labelStatement.properties));
        }
        lotTask = buildPrivTask(showBuilder.build());
        break;
      default:
        assert false;
        break;
    }
    lotTasks.add(lotTask);
    return null;
  }

  @Override
  public Void visit(PackageOperationStatement packageStatement, List<DDLTaskPB> lotTasks) {
    switch (packageStatement.getType()) {
      case CREATE:
      case DELETE:
      case DESC:
      case INSTALL:
      case UNINSTALL: {
        // The statement types DESC and DELETE are spelled differently from their protobuf
        // operators, so they are mapped by hand; CREATE, INSTALL and UNINSTALL are assumed to have
        // identically named PackageDDL operators, and valueOf throws IllegalArgumentException if
        // one does not.
        PackageDDL.OperatorType oType;
        if (packageStatement.getType() == PackageOperationStatement.Type.DESC) {
          oType = PackageDDL.OperatorType.DESCRIBE;
        } else if (packageStatement.getType() == PackageOperationStatement.Type.DELETE) {
          oType = PackageDDL.OperatorType.DROP;
        } else {
          oType = PackageDDL.OperatorType.valueOf(packageStatement.getType().name());
        }
        // The package name is passed in its original case in this branch, and only the optional
        // package project is lowercased.
        PackageDDL.Builder packageBuilder = PackageDDL.newBuilder().setOp(oType)
            .setName(packageStatement.getPackageName().getName().name());
        if (packageStatement.getPackageName().getProjectName() != null) {
          packageBuilder.setPackageProject(packageStatement.getPackageName().getProjectName().name().toLowerCase());
        }
        if (packageStatement.getProperties() != null) {
          packageBuilder.addAllProperties(getProperties(packageStatement.getProperties()));
        }
        lotTasks.add(buildPrivTask(packageBuilder.build()));
        break;
      }
      case ADD:
      case REMOVE: {
        // ADD and REMOVE become resource operators on the package, with the name lowercased and
        // the local object as the resource.
        PackageDDL.Builder packageBuilder = PackageDDL.newBuilder()
            .setOp(packageStatement.getType() == PackageOperationStatement.Type.ADD
                ? PackageDDL.OperatorType.ADDRESOURCE : PackageDDL.OperatorType.REMOVERESOURCE)
            .setName(packageStatement.getPackageName().getName().name().toLowerCase())
            .setObject(getPrivilegeObject(packageStatement.getLocalObject()));
        // Privileges pass through transformPrivileges, so any privilege without a protobuf
        // counterpart is silently left out of the granted set.
        if (packageStatement.getGrantedPrivileges() != null) {
          packageBuilder.setPrivileges(transformPrivileges(packageStatement.getGrantedPrivileges()));
        }
        if (packageStatement.getProperties() != null) {
          packageBuilder.addAllProperties(getProperties(packageStatement.getProperties()));
        }
        lotTasks.add(buildPrivTask(packageBuilder.build()));
        break;
      }
      case ALLOW:
      case DISALLOW: {
        AllowDisallowInstallPackageDDL.Builder allowBuilder = AllowDisallowInstallPackageDDL.newBuilder();
        // The allowed project and the package name are required here; getAllowedProject or
        // getPackageName returning null would end in a NullPointerException.
        allowBuilder.setOp(packageStatement.getType() == PackageOperationStatement.Type.ALLOW
            ? AllowDisallowInstallPackageDDL.OperatorType.ALLOW
            : AllowDisallowInstallPackageDDL.OperatorType.DISALLOW);
        allowBuilder.setProject(packageStatement.getAllowedProject().name);
        allowBuilder.setPackage(packageStatement.getPackageName().getName().name());
        if (packageStatement.getLabel() != null) {
          allowBuilder.setLabel(packageStatement.getLabel().value.intValue());
        }
        if (packageStatement.getExpire() != null) {
          // The expiry value is narrowed with intValue before it is set as the expired time.
          allowBuilder.setExpiredTime(packageStatement.getExpire().value.intValue());
        }
        if (packageStatement.getAllowedPrivileges() != null) {
          allowBuilder.setPrivileges(transformPrivileges(packageStatement.getAllowedPrivileges()));
        }
        lotTasks.add(buildPrivTask(allowBuilder.build()));
        break;
      }
      case LIST_ITEMS: {
        // The default operator lists installed resources; naming a package switches it to listing
        // that package's own resources.
        ShowPackageDDL.Builder showPackageBuilder = ShowPackageDDL.newBuilder()
            .setOp(ShowPackageDDL.OperatorType.SHOWINSTALLRESOURCES);
        if (packageStatement.getPackageName() != null) {
          showPackageBuilder.setOp(ShowPackageDDL.OperatorType.SHOWPACKAGERESOURCES)
              .setPackage(packageStatement.getPackageName().getName().name());
        }
        if (packageStatement.getProperties() != null) {
          showPackageBuilder.addAllProperties(getProperties(packageStatement.getProperties()));
        }
        // The object type is read from getPackagedObject() only when a packaged object is given.
        // When only the package project is given, just the object project is set.
        if (packageStatement.getPackageProject() != null || packageStatement.getPackagedObject() != null) {
          PrivilegeObjectDesc.Builder bd = PrivilegeObjectDesc.newBuilder();
          if (packageStatement.getPackagedObject() != null) {
            // Object types are matched by enum name between the tree's object type and the
            // protobuf ObjectType, so both enums must share the spelling.
            bd.setType(PrivilegeObjectDesc.ObjectType.valueOf(packageStatement.getPackagedObject().type.name()));
          }
          if (packageStatement.getPackageProject() != null) {
            bd.setObjectProject(packageStatement.getPackageProject().name);
          }
          showPackageBuilder.setObject(bd);
        }
        lotTasks.add(buildPrivTask(showPackageBuilder.build()));
        break;
      }
      case LIST: {
        // With a packaged object the request asks which packages contain that object; with none it
        // lists every existing package.
        ShowPackageDDL.Builder showPackageBuilder = ShowPackageDDL.newBuilder();
        if (packageStatement.getPackagedObject() != null) {
          showPackageBuilder.setOp(ShowPackageDDL.OperatorType.SHOWRESOURCEPACKAGES)
              .setObject(getPrivilegeObject(packageStatement.getPackagedObject()));
        } else {
          showPackageBuilder.setOp(ShowPackageDDL.OperatorType.LISTEXISTINGPACKAGES);
        }
        if (packageStatement.getProperties() != null) {
          showPackageBuilder.addAllProperties(getProperties(packageStatement.getProperties()));
        }
        lotTasks.add(buildPrivTask(showPackageBuilder.build()));
        break;
      }
      case DESC_ITEMS: {
        ShowPackageDDL.Builder showPackageBuilder = ShowPackageDDL.newBuilder()
            .setOp(ShowPackageDDL.OperatorType.DESCINSTALLRESOURCES);
        // getPackagedObject must be non-null here, because getPrivilegeObject reads its type field
        // without a check.
        PrivilegeObjectDesc privilegeObject = getPrivilegeObject(packageStatement.getPackagedObject());
        if (packageStatement.getPackageProject() != null) {
          // Protobuf messages are immutable, so adding the project means rebuilding through
          // toBuilder instead of changing privilegeObject in place.
          privilegeObject = privilegeObject.toBuilder()
              .setObjectProject(packageStatement.getPackageProject().name).build();
        }
        lotTasks.add(buildPrivTask(showPackageBuilder
            .setObject(privilegeObject)
            .build()));
        break;
      }
      default:
        assert false;
    }
    return null;
  }

  @Override
  public Void visit(RoleOperationStatement roleStatement, List<DDLTaskPB> lotTasks) {
    switch (roleStatement.type) {
      case CREATE:
      case DROP:
      case DESCRIBE: {
        // CREATE, DROP and DESCRIBE are mapped to RoleDDL operators by enum name, and an optional
        // comment is attached only when one was given.
        RoleDDL.Builder builder = RoleDDL.newBuilder()
            .setOp(RoleDDL.OperatorType.valueOf(roleStatement.type.name()))
            .setName(roleStatement.roleName.name);
        if (roleStatement.comment != null) {
          builder.setComment(roleStatement.comment.value);
        }
        lotTasks.add(buildPrivTask(builder.build()));
        break;
      }
      case LIST: {
        lotTasks.add(buildPrivTask(CommonQueryDDL.newBuilder()
            .setOp(CommonQueryDDL.OperatorType.LISTROLES)
            .build()));
        break;
      }
      case SHOWPRINCIPAL: {
        lotTasks.add(buildPrivTask(ShowRoleGrantsDDL.newBuilder()
            .setOp(ShowRoleGrantsDDL.OperatorType.SHOWROLEUSERS)
            .setRole(roleStatement.roleName.name())
            .build()));
        break;
      }
      case SETPROPS:
      case UNSETPROPS: {
        // SETPROPS and UNSETPROPS both produce an ALTER operator, so the message contains only the
        // property list and does not carry the operator kind itself.
        lotTasks.add(buildPrivTask(RoleDDL.newBuilder()
            .setOp(RoleDDL.OperatorType.ALTER)
            .setName(roleStatement.roleName.name())
            .addAllProperties(getProperties(roleStatement.props))
            .build()));
        break;
      }
      default:
        assert false;
        break;
    }
    return null;
  }

  @Override
  public Void visit(UserOperationStatement userStatement, List<DDLTaskPB> lotTasks) {
    switch (userStatement.getType()) {
      case ADD: {
        // ADD is the only user operator that carries an optional comment; REMOVE sends just the
        // name.
        UserDDL.Builder builder = UserDDL.newBuilder()
            .setOp(UserDDL.OperatorType.ADD)
            .setName(userStatement.getUserName().name);
        if (userStatement.getComment() != null) {
          builder.setComment(userStatement.getComment().value);
        }
        lotTasks.add(buildPrivTask(builder.build()));
        break;
      }
      case REMOVE: {
        lotTasks.add(buildPrivTask(UserDDL.newBuilder()
            .setOp(UserDDL.OperatorType.REMOVE)
            .setName(userStatement.getUserName().name)
            .build()));
        break;
      }
      case LIST: {
        lotTasks.add(buildPrivTask(CommonQueryDDL.newBuilder()
            .setOp(CommonQueryDDL.OperatorType.LISTUSERS)
            .build()));
        break;
      }
      case SHOWROLE: {
        // Asks for the roles held by one user, which is the reverse of the role branch's
        // SHOWROLEUSERS request.
        lotTasks.add(buildPrivTask(ShowRoleGrantsDDL.newBuilder()
            .setOp(ShowRoleGrantsDDL.OperatorType.SHOWUSERROLES)
            .setUser(userStatement.getUserName().name)
            .build()));
        break;
      }
      case SETPROPS:
      case UNSETPROPS: {
        // As with roles, both property operators become a single ALTER message that holds the
        // property list.
        lotTasks.add(buildPrivTask(UserDDL.newBuilder()
            .setOp(UserDDL.OperatorType.ALTER)
            .setName(userStatement.getUserName().name())
            .addAllProperties(getProperties(userStatement.getProps()))
            .build()));
        break;
      }
      default:
        assert false;
    }
    return null;
  }

  @Override
  public Void visit(GroupOperationStatement groupStatement, List<DDLTaskPB> lotTasks) {
    switch (groupStatement.opType) {
      case ADD: {
        // Groups are sent as principals with type GROUP, which getPrincipal translates to the
        // protobuf USERGROUP type.
        PrincipalDDL.Builder builder = PrincipalDDL.newBuilder()
            .setOp(PrincipalDDL.OperatorType.ADD)
            .setPrincipal(getPrincipal(PrincipalType.GROUP, groupStatement.name));
        if (groupStatement.comment != null) {
          builder.setComment(groupStatement.comment.value());
        }
        lotTasks.add(buildPrivTask(builder.build()));
        break;
      }
      case REMOVE: {
        lotTasks.add(buildPrivTask(PrincipalDDL.newBuilder()
            .setOp(PrincipalDDL.OperatorType.REMOVE)
            .setPrincipal(getPrincipal(PrincipalType.GROUP, groupStatement.name))
            .build()));
        break;
      }
      default: {
        // Any operator other than ADD or REMOVE is handled as a listing: with no user it lists
        // every group, and with a user it lists that user's groups.
        if (groupStatement.user == null) {
          lotTasks.add(buildPrivTask(CommonQueryDDL.newBuilder()
              .setOp(CommonQueryDDL.OperatorType.LISTGROUPS)
              .build()));
        } else {
          lotTasks.add(buildPrivTask(ShowUserGroupsDDL.newBuilder()
              .setUser(groupStatement.user.name())
              .build()));
        }
        break;
      }
    }
    return null;
  }

  @Override
  public Void visit(TrustedProjectOperationStatement trustedProjectStatement, List<DDLTaskPB> lotTasks) {
    // LIST becomes a generic query; every other type is looked up in TrustedProjectDDL by its enum
    // name, together with the project name.
    if (trustedProjectStatement.type == TrustedProjectOperationStatement.Type.LIST) {
      lotTasks.add(buildPrivTask(CommonQueryDDL.newBuilder()
          .setOp(CommonQueryDDL.OperatorType.LISTTRUSTEDPROJECTS)
          .build()));
    } else {
      lotTasks.add(buildPrivTask(TrustedProjectDDL.newBuilder()
          .setOp(TrustedProjectDDL.OperatorType.valueOf(trustedProjectStatement.type.name()))
          .setName(trustedProjectStatement.projectName.name)
          .build()));
    }
    return null;
  }

  @Override
  public Void visit(AccountProviderStatement accountProviderStatement, List<DDLTaskPB> lotTasks) {
    // As with trusted projects, LIST becomes a generic query, and every other type maps to an
    // AccountProviderDDL operator of the same name.
    if (accountProviderStatement.getType() == AccountProviderStatement.Type.LIST) {
      lotTasks.add(buildPrivTask(CommonQueryDDL.newBuilder()
          .setOp(CommonQueryDDL.OperatorType.LISTACCOUNTPROVIDERS)
          .build()));
    } else {
      lotTasks.add(buildPrivTask(AccountProviderDDL.newBuilder()
          .setOp(AccountProviderDDL.OperatorType.valueOf(accountProviderStatement.getType().name()))
          .setName(accountProviderStatement.getName().name)
          .build()));
    }
    return null;
  }

  @Override
  public Void visit(GrantPrivilegesStatement grantStatement, List<DDLTaskPB> lotTasks) {
    // A super grant sends the privileges twice: as protobuf enums through transformPrivileges, and
    // as their toString forms through addSupPrivileges. The string list therefore keeps entries
    // that have no enum counterpart. Only the first principal of the list is used.
    if (grantStatement.isSuper()) {
      GrantRevokeSuperDDL.Builder builder = GrantRevokeSuperDDL.newBuilder()
          .setOp(GrantRevokeDesc.newBuilder()
              .setOp(GrantRevokeDesc.OperatorType.GRANT))
          .setPrivileges(transformPrivileges(grantStatement.getPrivileges()))
          .setPrincipal(getPrincipal(grantStatement.getPrincipals().get(0)));
      for (Privilege privilege : grantStatement.getPrivileges()) {
        builder.addSupPrivileges(privilege.toString());
      }
      lotTasks.add(buildPrivTask(builder.build()));
    } else {
      // In the normal grant every part is optional; each of privileges, object and principal is
      // set only when the statement holds it.
      GrantRevokePrivilegesDDL.Builder builder = GrantRevokePrivilegesDDL.newBuilder()
          .setOp(GrantRevokeDesc.newBuilder()
              .setOp(GrantRevokeDesc.OperatorType.GRANT));
      if (grantStatement.getPrivileges() != null) {
        builder.setPrivileges(transformPrivileges(grantStatement.getPrivileges()));
      }
      if (grantStatement.getObject() != null) {
        builder.setObject(getPrivilegeObject(grantStatement.getObject()));
      }
      if (grantStatement.getPrincipals() != null) {
        builder.setPrincipal(getPrincipal(grantStatement.getPrincipals().get(0)));
      }
      if (grantStatement.getProperties() != null) {
        builder.addAllProperties(getProperties(grantStatement.getProperties()));
        // Policy conditions travel as a tag on the statement node rather than as a field, and they
        // are read only when the grant has properties.
        Expression condition = (Expression) grantStatement.getTag("policy_conditions");
        if (condition != null) {
          List<ConditionItem> conditions = getConditionItems(condition);
          builder.setCondition(ConditionDesc.newBuilder().addAllItems(conditions));
        }
      }
      lotTasks.add(buildPrivTask(builder.build()));
    }
    return null;
  }

  /**
   * Flattens a policy condition expression into a list of key/operator/values items. The anonymous
   * scanner adds one item for each comparison or IN it reaches and walks into AND nodes. For
   * example, k1 = 'a' AND NOT k2 IN ('b','c') yields [EQ k1 [a], NOT_IN k2 [b, c]].
   */
  private List<ConditionItem> getConditionItems(Expression condition) {
    List<ConditionItem> items = new ArrayList<>();
    condition.accept(new TreeScanner<Void, Void>() {

      // Set while the scanner is inside a NOT node; only the IN visitor reads it, to choose NOT_IN
      // instead of IN.
      boolean not = false;

      @Override
      public Void visit(BinaryExpression binaryExpression, Void aVoid) {
        switch (binaryExpression.getOperator().type()) {
          case AND:
            // AND creates no item of its own; super.visit walks both sides, so nested conjunctions
            // come out as a flat list in tree order.
            return super.visit(binaryExpression, null);
          case EQUAL:
            // EQUAL is named EQ in the protobuf enum, so it is mapped by hand rather than by name.
            items.add(getConditionItem(ConditionItem.OpType.EQ, binaryExpression.getLHS(), binaryExpression.getRHS()));
            break;
          case NE:
          case GT:
          case LT:
          case GE:
          case LE:
          case LIKE:
          case NOT_LIKE:
            // These operators have the same names in both enums, so valueOf on the operator type's
            // name picks the matching ConditionItem operator.
            items.add(getConditionItem(
                ConditionItem.OpType.valueOf(binaryExpression.getOperator().type.name()),
                binaryExpression.getLHS(),
                binaryExpression.getRHS()));
            break;
          default:
            assert false;
        }
        return null;
      }

      @Override
      public Void visit(InExpression inExpression, Void aVoid) {
        // The value list becomes the expected values of one item, so IN ('x','y') adds a single
        // item with two expects rather than two items.
        items.add(getConditionItem(not ? ConditionItem.OpType.NOT_IN : ConditionItem.OpType.IN, inExpression.getValue(), inExpression.getValueList()));
        return null;
      }

      @Override
      public Void visit(UnaryExpression unaryExpression, Void aVoid) {
        if (unaryExpression.getOperator().type() == OperatorType.NOT) {
          // The flag is cleared in finally so that a throw inside the subtree cannot leave later
          // IN nodes marked as negated.
          not = true;
          try {
            return super.visit(unaryExpression, aVoid);
          } finally {
            not = false;
          }
        }
        // Only NOT is expected as a unary operator in a policy condition; any other unary operator
        // creates no item.
        assert false;
        return null;
      }
    }, null);
    return items;
  }

  /**
   * Wraps a single right-hand side so that comparisons and IN share one builder path.
   */
  private ConditionItem getConditionItem(ConditionItem.OpType op, Expression lhs, Expression rhs) {
    return getConditionItem(op, lhs, Collections.singletonList(rhs));
  }

  /**
   * The casts set the precondition: the left side must be a PolicyKey and each right side a
   * StringLiteral, or a ClassCastException is thrown. Each right side becomes one expected string,
   * in order.
   */
  private ConditionItem getConditionItem(ConditionItem.OpType op, Expression lhs, List<Expression> rhs) {
    ConditionItem.Builder builder = ConditionItem.newBuilder()
        .setOp(op).setKey(((PolicyKey) lhs).getPolicyKeyString());
    for (Expression rhItem : rhs) {
      builder.addExpects(((StringLiteral) rhItem).value());
    }
    return builder.build();
  }

  @Override
  public Void visit(GrantRoleStatement grantRoleStatement, List<DDLTaskPB> lotTasks) {
    // The first principal's name fills the user field and its full description fills the principal
    // field; any later principals are not read.
    GrantRevokeRoleDDL.Builder builder = GrantRevokeRoleDDL.newBuilder()
        .setOp(GrantRevokeDesc.newBuilder()
            .setOp(GrantRevokeDesc.OperatorType.GRANT))
        .setUser(grantRoleStatement.getPrincipals().get(0).getName().name())
        .setPrincipal(getPrincipal(grantRoleStatement.getPrincipals().get(0)));
    // Every role named in the statement is added, in order, to the one request.
    for (Identifier roleName : grantRoleStatement.getRoleNames()) {
      builder.addRoles(roleName.name);
    }
    lotTasks.add(buildPrivTask(builder.build()));
    return null;
  }

  @Override
  public Void visit(RevokePrivilegesStatement revokeStatement, List<DDLTaskPB> lotTasks) {
    // Mirrors the super grant branch with REVOKE: enum privileges plus their string forms, for the
    // first principal only.
    if (revokeStatement.isSuper) {
      GrantRevokeSuperDDL.Builder builder = GrantRevokeSuperDDL.newBuilder()
          .setOp(GrantRevokeDesc.newBuilder()
              .setOp(GrantRevokeDesc.OperatorType.REVOKE))
          .setPrivileges(transformPrivileges(revokeStatement.privileges))
          .setPrincipal(getPrincipal(revokeStatement.principals.get(0)));
      for (Privilege privilege : revokeStatement.privileges) {
        builder.addSupPrivileges(privilege.toString());
      }
      lotTasks.add(buildPrivTask(builder.build()));
    } else {
      GrantRevokePrivilegesDDL.Builder builder = GrantRevokePrivilegesDDL.newBuilder()
          .setOp(GrantRevokeDesc.newBuilder()
              .setOp(GrantRevokeDesc.OperatorType.REVOKE));
      if (revokeStatement.privileges != null) {
        builder.setPrivileges(transformPrivileges(revokeStatement.privileges));
      }
      if (revokeStatement.privObject != null) {
        builder.setObject(getPrivilegeObject(revokeStatement.privObject));
      }
      if (revokeStatement.principals != null) {
        builder.setPrincipal(getPrincipal(revokeStatement.principals.get(0)));
      }
      if (revokeStatement.properties != null) {
        builder.addAllProperties(getProperties(revokeStatement.properties));
        // The same tag key as in the grant visitor; conditions are read only when properties are
        // present.
        Expression condition = (Expression) revokeStatement.getTag("policy_conditions");
        if (condition != null) {
          List<ConditionItem> conditions = getConditionItems(condition);
          builder.setCondition(ConditionDesc.newBuilder().addAllItems(conditions));
        }
      }
      lotTasks.add(buildPrivTask(builder.build()));
    }
    return null;
  }

  @Override
  public Void visit(ShowPrivilegeStatusStatement privilegeStatusStatement, List<DDLTaskPB> lotTasks) {
    ShowPrivilegesGrantsDDL.OperatorType ot = ShowPrivilegesGrantsDDL.OperatorType.SHOWPRINCIPALPRIVS;
    // An ACL request, or an object given without a principal, asks for the grants on that object;
    // otherwise the principal's privileges are requested. For example, a statement with privObject
    // set and principal null gets SHOWOBJECTGRANTS.
    if (privilegeStatusStatement.type == ShowPrivilegeStatusStatement.Type.SHOW_ACL
        || (privilegeStatusStatement.principal == null && privilegeStatusStatement.privObject != null)) {
      ot = ShowPrivilegesGrantsDDL.OperatorType.SHOWOBJECTGRANTS;
    }
    ShowPrivilegesGrantsDDL.Builder builder = ShowPrivilegesGrantsDDL.newBuilder().setOp(ot);

    if (privilegeStatusStatement.principal != null) {
      builder.setPrincipal(getPrincipal(privilegeStatusStatement.principal));
    }

    if (privilegeStatusStatement.privObject != null) {
      builder.setObject(getPrivilegeObject(privilegeStatusStatement.privObject));
    }

    if (privilegeStatusStatement.properties != null) {
      builder.addAllProperties(getProperties(privilegeStatusStatement.properties));
    }

    lotTasks.add(buildPrivTask(builder.build()));
    return null;
  }

  @Override
  public Void visit(RevokeRoleStatement revokeRoleStatement, List<DDLTaskPB> lotTasks) {
    GrantRevokeRoleDDL.Builder builder = GrantRevokeRoleDDL.newBuilder()
        .setOp(GrantRevokeDesc.newBuilder()
            .setOp(GrantRevokeDesc.OperatorType.REVOKE))
        .setUser(revokeRoleStatement.principals.get(0).getName().name())
        .setPrincipal(getPrincipal(revokeRoleStatement.principals.get(0)));
    for (Identifier roleName : revokeRoleStatement.roleNames) {
      builder.addRoles(roleName.name);
    }
    lotTasks.add(buildPrivTask(builder.build()));
    return null;
  }

  @Override
  public Void visit(CreateTableLikeStatement createTableLikeStatement, List<DDLTaskPB> lotTasks) {
    // If an earlier pass marked the target table as existing, an empty task is emitted in place of
    // the create, so the statement still adds one entry to the list.
    if (TreeExt.exists(createTableLikeStatement.getTable().getName())) {
      lotTasks.add(emptyTask());
      return null;
    }
    CreateTableLike.Builder builder = CreateTableLike.newBuilder()
        .setType(CreateTableLike.OpType.CREATE_TABLE_LIKE)
        .setIfNotExists(createTableLikeStatement.checkExists)
        .setProject(getProject(createTableLikeStatement.getTable().getName()))
        .setTable(createTableLikeStatement.getTable().getName().getName().name().toLowerCase())
        .setSourceProject(getProject(createTableLikeStatement.likeTable.getName()))
        .setSourceTable(createTableLikeStatement.likeTable.getName().getName().name().toLowerCase());

    if (createTableLikeStatement.getLifecycle() != null) {
      // The lifecycle value is cast to Long, so it must evaluate to a Long; it is then narrowed to
      // int.
      builder.setLifeCycle(((Long) TreeExt.value(createTableLikeStatement.getLifecycle().getLifecycleDays())).intValue());
    }
    lotTasks.add(buildDdlTask(builder.build()));
    return null;
  }

  @Override
  public Void visit(CreateTableStatement createTableStatement, List<DDLTaskPB> lotTasks) {
    // A create with a data source is not handled here; with assertions disabled it returns without
    // adding any task.
    if (createTableStatement.getDataSource() != null) {
      assert false;
      return null;
    }
    if (TreeExt.exists(createTableStatement.getName().getName())) {
      lotTasks.add(emptyTask());
      return null;
    }
    // Names, project, columns, parameters and storage come from the resolved Table metadata rather
    // than from the raw statement, so casing and defaults follow that metadata.
    Table table = TreeExt.table(createTableStatement.getName());
    Map<String, String> tblParams = table.getParameters();
    StorageDescriptor sd = table.getStorageDescriptor();
    boolean isExternal = table.getCategory() == Table.Category.EXTERNAL;

    CreateTable.Builder builder = CreateTable.newBuilder()
        .setType(CreateTable.OpType.CREATE_TABLE)
        .setIfNotExists(createTableStatement.checkExists)
        .setIsExternal(isExternal)
        .setProject(table.getProject())
        .setTable(table.getName())
        .addAllColumns(getColumns(table.getSchema().getColumns()));
    if (createTableStatement.getPartitionSchema() != null &&
        createTableStatement.getPartitionSchema().getColumns().size() > 0) {
      // Partition columns are taken from the statement's own partition schema, and only when it
      // has at least one column.
      builder.addAllPartitionColumns(getColumns(createTableStatement.getPartitionSchema()));
    }
    if (createTableStatement.getComment() != null) {
      builder.setComment(createTableStatement.getComment().value);
    }
    if (createTableStatement.getLifecycle() != null) {
      builder.setLifeCycle(((Long) TreeExt.value(createTableStatement.getLifecycle().getLifecycleDays())).intValue());
    }

    if (createTableStatement.getTblProperties() != null) {
      // Statement properties are appended first and the table's resolved parameters after them,
      // with no merging; a key present in both sources appears twice.
      for (KeyValueProperty tblProperty : createTableStatement.getTblProperties()) {
        builder.addProperties(CreateTable.Properties.newBuilder()
            .setKey(tblProperty.getKey().value())
            .setValue(tblProperty.getValue().value()).build());
      }
    }

    if (createTableStatement.getChangeLogs() != null) {
      builder.setChangeLogs(createTableStatement.getChangeLogs().value.intValue());
    }

    if (createTableStatement.getHubLifecycle() != null) {
      builder.setHubLifecycle(createTableStatement.getHubLifecycle().value.intValue());
    }

    if (createTableStatement.getShards() != null) {
      // Shard count, hub lifecycle and changelog count are narrowed from their literals with
      // intValue.
      builder.setShardNum(createTableStatement.getShards().value.intValue());
    }

    for (Map.Entry<String, String> entry : tblParams.entrySet()) {
      builder.addProperties(CreateTable.Properties.newBuilder().setKey(entry.getKey())
          .setValue(entry.getValue()));
    }

    if (sd != null) {
      // The storage descriptor is optional; a table without one sends no sd field.
      builder.setSd(buildStorageDescriptor(sd));
    }

    lotTasks.add(buildDdlTask(builder.build()));
    return null;
  }

  /**
   * Copies the metadata storage descriptor into its protobuf form field by field. Null parts are
   * skipped, and bucket, order and sort data are written only when there are bucket columns.
   */
  private StorageDescriptorProtos.StorageDescriptor.Builder buildStorageDescriptor(StorageDescriptor sd) {
    StorageDescriptorProtos.StorageDescriptor.Builder b = StorageDescriptorProtos.StorageDescriptor.newBuilder();
    if (sd.getColumns() != null) {
      b.addAllCols(getColumns(sd.getColumns()));
    }
    SerDeInfo serDeInfo = sd.getSerDeInfo();
    if (serDeInfo != null) {
      StorageDescriptorProtos.SerDeInfo.Builder serDeBuilder = StorageDescriptorProtos.SerDeInfo.newBuilder();
      if (serDeInfo.getName() != null) {
        serDeBuilder.setName(serDeInfo.getName());
      }
      // Unlike the optional SerDe name, the serialization library is set unconditionally, so it
      // must be non-null, since protobuf setters reject null.
      serDeBuilder.setSerializationLib(serDeInfo.getSerializationLib());
      Map<String, String> serDeParams = serDeInfo.getParameters();
      if (serDeParams != null) {
        for (Map.Entry<String, String> entry : serDeParams.entrySet()) {
          serDeBuilder.addParameters(buildKV(entry.getKey(), entry.getValue()));
        }
      }
      b.setSerdeInfo(serDeBuilder);
    }
    if (sd.getLocation() != null) {
      b.setLocation(sd.getLocation());
    }
    if (sd.getInputFormat() != null) {
      // The output format is copied only together with the input format, so it is expected to be
      // set whenever the input format is.
      b.setInputFormat(sd.getInputFormat());
      b.setOutputFormat(sd.getOutputFormat());
    }
    if (sd.getParameters() != null) {
      for (Map.Entry<String, String> entry : sd.getParameters().entrySet()) {
        b.addParameters(buildKV(entry.getKey(), entry.getValue()));
      }
    }
    List<String> bucketCols = sd.getBucketColumns();
    // Bucket columns gate the whole block: without them, bucket orders, sort columns and the
    // bucket count are not sent.
    if (bucketCols != null && !bucketCols.isEmpty()) {
      for (String bucketCol : sd.getBucketColumns()) {
        b.addBucketCols(bucketCol.toLowerCase());
      }
      List<Order.OrderType> bucketColOrders = sd.getBucketColumnOrders();
      if (bucketColOrders != null && !bucketColOrders.isEmpty()) {
        for (Order.OrderType bucketColOrder : bucketColOrders) {
          // Orders are encoded as integers, ASC as 1 and anything else as 0; a list [ASC, DESC]
          // becomes [1, 0].
          b.addBucketColOrders(bucketColOrder == Order.OrderType.ASC ? 1 : 0);
        }
      }
      if (sd.getSortColumns() != null) {
        for (Order sortCol : sd.getSortColumns()) {
          // Sort column names are lowercased and use the same 1/0 encoding for ascending and other
          // orders.
          b.addSortCols(StorageDescriptorProtos.StorageDescriptor.Order.newBuilder().setCol(sortCol.getColumnName().toLowerCase())
              .setOrder(sortCol.getOrderType() == Order.OrderType.ASC ? 1 : 0));
        }
      }
      // The bucket count is copied as stored in the metadata, with no range check here.
      b.setNumBuckets(sd.getBucketCount());
    }
    return b;
  }

  /**
   * Builds one key/value entry; protobuf setters reject null, so neither key nor value may be
   * null.
   */
  private static KeyValuePropertyProtos.KeyValueProperty.Builder buildKV(String key, String value) {
    return KeyValuePropertyProtos.KeyValueProperty.newBuilder().setKey(key).setValue(value);
  }

  @Override
  public Void visit(DropTableStatement dropTableStatement, List<DDLTaskPB> lotTasks) {
    // The check is the reverse of the create case: when the table is not marked as existing, an
    // empty task stands in for the drop.
    if (!TreeExt.exists(dropTableStatement.getName())) {
      lotTasks.add(emptyTask());
      return null;
    }

    lotTasks.add(buildDdlTask(DropTable.newBuilder()
        .setType(DropTable.OpType.DROP_TABLE)
        .setIfExists(dropTableStatement.isCheckExists())
        .setProject(getProject(dropTableStatement.getName()))
        .setTableName(dropTableStatement.getName().getName().name().toLowerCase())
        .setPurge(dropTableStatement.isPurge()).build()));
    return null;
  }

  @Override
  public Void visit(CreateViewStatement createViewStatement, List<DDLTaskPB> lotTasks) {
    // An existing view yields an empty task unless the statement asks to replace it, in which case
    // the create is sent anyway with orReplace set.
    if (TreeExt.exists(createViewStatement.getName().getName()) && !createViewStatement.replace) {
      lotTasks.add(emptyTask());
      return null;
    }
    CreateViewAs.Builder builder = buildCreateView(createViewStatement);
    lotTasks.add(buildDdlTask(builder.build()));
    return null;
  }

  /**
   * Fills the create-view message from the statement. Columns come from the resolved table type
   * for plain views, from the query's declared table type otherwise, and are left out if neither
   * applies.
   */
  private CreateViewAs.Builder buildCreateView(CreateViewStatement createViewStatement) {
    QualifiedName name = createViewStatement.getName().getName();
    CreateViewAs.Builder builder = CreateViewAs.newBuilder()
        .setType(CreateViewAs.OpType.CREATE_VIEW)
        .setIfNotExists(createViewStatement.ifNotExists)
        .setOrReplace(createViewStatement.replace)
        .setProject(getProject(createViewStatement.getName().getName()))
        .setViewName(name.getName().name().toLowerCase())
        .setOriginalText(createViewStatement.getQueryText());
    if (createViewStatement.isPlainOldView()) {
      // Plain views take their column types from the resolved table type info, while declared
      // column comments are matched to them by position.
      TableTypeInfo tableTypeInfo = TreeExt.tableTypeInfo(createViewStatement.getName());
      assert tableTypeInfo != null;
      builder.addAllColumns(getColumns(createViewStatement.getColumns(), tableTypeInfo.columnsType));
    } else if (createViewStatement.getQuery().getReturnType() != null
        && createViewStatement.getQuery().getReturnType() instanceof TableTypeDeclaration) {
      builder.addAllColumns(getColumns((TableTypeDeclaration) createViewStatement.getQuery().getReturnType()));
    }
    // The expanded text comes from an earlier pass, while the original text is the query as
    // written; both are sent.
    builder.setExpandedText(TreeExt.expandedViewText(createViewStatement));
    if (createViewStatement.getComment() != null) {
      builder.setComment(createViewStatement.getComment().value);
    }
    if (createViewStatement.getTblProperties() != null) {
      for (KeyValueProperty keyValueProperty : createViewStatement.getTblProperties()) {
        builder.addProperties(CreateViewAs.Properties.newBuilder().setKey(keyValueProperty.getKey().value())
            .setValue(keyValueProperty.getValue().value()).build());
      }
    }

    if (createViewStatement.getResources() != null) {
      // Resource references are resolved against defaultProject and serialized into one string
      // stored under the property key resources.
      List<ResourceReference> refs = MetaInfoGen.getResourceReferences(
          defaultProject, createViewStatement.getResources());
      String res = MetaInfoGen.formatSerDeResources(refs);
      builder.addProperties(CreateViewAs.Properties.newBuilder()
          .setKey("resources")
          .setValue(res));
    }
    return builder;
  }

  @Override
  public Void visit(DropViewStatement dropViewStatement, List<DDLTaskPB> lotTasks) {
    // As with tables, a view not marked as existing yields an empty task in place of the drop.
    if (!TreeExt.exists(dropViewStatement.getName())) {
      lotTasks.add(emptyTask());
      return null;
    }
    lotTasks.add(buildDdlTask(DropView.newBuilder()
        .setType(DropView.OpType.DROP_VIEW)
        .setIfExists(dropViewStatement.isCheckExists())
        .setProject(getProject(dropViewStatement.getName()))
        .setViewName(dropViewStatement.getName().getName().name().toLowerCase())
        .build()));
    return null;
  }

  @Override
  public Void visit(AlterTableAddColumns alterTableAddColumns, List<DDLTaskPB> lotTasks) {
    // getAlterTableBuilder already filled project and table, so only the type and the new columns
    // are added here.
    lotTasks.add(buildDdlTask(getAlterTableBuilder(alterTableAddColumns)
        .setType(AlterTable.OpType.ALTER_TABLE_ADD_COLUMNS)
        .addAllAddColumns(getColumns(alterTableAddColumns.getColumnsSchema()))
        .build()));
    return null;
  }

  @Override
  public Void visit(AlterTableMergePartition alterTableMergePartition, List<DDLTaskPB> lotTasks) {
    // The partitions to merge come from an earlier expansion pass; an absent or empty expansion
    // yields an empty task.
    SyntaxTreeNodeList<PartitionWithLocation> expanded = TreeExt.expanded(alterTableMergePartition);
    if (expanded == null || expanded.isEmpty()) {
      lotTasks.add(emptyTask());
      return null;
    }
    MergePartitions.Builder builder = MergePartitions.newBuilder()
        .setType(MergePartitions.OpType.MERGE_PARTITIONS)
        .setProject(getProject(alterTableMergePartition.getTable().getName()))
        .setTableName(alterTableMergePartition.getTable().getName().getName().name().toLowerCase())
        .setTableId(TreeExt.tableTypeInfo(alterTableMergePartition.getTable()).table.getTableId())
        .setTargetPartitionSpec(getPartitionSpec(alterTableMergePartition.dest))
        .setPurge(alterTableMergePartition.purge);
    expanded.forEach(partition -> {
      builder.addSourcePartitionSpecs(getPartitionSpec(partition));
    });
    lotTasks.add(buildDdlTask(builder.build()));
    return null;
  }

  @Override
  public Void visit(AlterTablePartition alterTablePartition, List<DDLTaskPB> lotTasks) {
    SyntaxTreeNodeList<PartitionWithLocation> expanded = TreeExt.expanded(alterTablePartition);
    if (expanded == null || expanded.isEmpty()) {
      lotTasks.add(emptyTask());
      return null;
    }
    AlterTable.Builder builder = getAlterTableBuilder(alterTablePartition);

    // The task shape depends on the partition count and the direction: one partition gives a
    // single add or drop, several give a batch. For example, three expanded partitions in an add
    // statement become ALTER_TABLE_BATCH_ADD_PARTITIONS with three specs.
    if (expanded.size() == 1 && alterTablePartition.isDrop()) {
      builder.setType(AlterTable.OpType.ALTER_TABLE_DROP_PARTITION)
          .setDropPartition(AlterTable.DropPartition.newBuilder()
              .setIfNotExists(alterTablePartition.isCheckExists())
              .setPartSpec(getPartitionSpec(expanded.get(0))))
          .setPurge(alterTablePartition.isPurge())
          .build();
    } else if (expanded.size() == 1) {
      builder.setType(AlterTable.OpType.ALTER_TABLE_ADD_PARTITION)
          .setAddPartition(AlterTable.AddPartition.newBuilder()
              .setIfNotExists(alterTablePartition.isCheckExists())
              .setPartSpec(getPartitionSpec(expanded.get(0))));
    } else if (alterTablePartition.isDrop()) {
      // The batch drop carries the check-exists flag in its ifNotExists field, the same field name
      // the add messages use.
      BatchDropPartitions.Builder drop = BatchDropPartitions.newBuilder()
          .setIfNotExists(alterTablePartition.isCheckExists());
      for (PartitionWithLocation spec : expanded) {
        drop.addPartSpec(getPartitionSpec(spec));
      }
      builder.setType(AlterTable.OpType.ALTER_TABLE_BATCH_DROP_PARTITIONS)
          .setBatchDropPartitions(drop)
          .setPurge(alterTablePartition.isPurge());
    } else {
      BatchAddPartitions.Builder add = BatchAddPartitions.newBuilder()
          .setIfNotExists(alterTablePartition.isCheckExists());
      for (PartitionWithLocation spec : expanded) {
        // Each expanded partition keeps its location, because the PartitionWithLocation overload
        // of getPartitionSpec copies it into the spec.
        add.addPartSpec(getPartitionSpec(spec));
      }
      builder.setType(AlterTable.OpType.ALTER_TABLE_BATCH_ADD_PARTITIONS)
          .setBatchAddPartitions(add);
    }
    lotTasks.add(buildDdlTask(builder.build()));
    return null;
  }

  @Override
  public Void visit(AlterTableRename alterTableRename, List<DDLTaskPB> lotTasks) {
    lotTasks.add(buildDdlTask(getAlterTableBuilder(alterTableRename)
        .setType(AlterTable.OpType.ALTER_TABLE_RENAME)
        .setNewName(alterTableRename.getToName().name)
        .build()));
    return null;
  }

  @Override
  public Void visit(AlterTableSetFileFormat alterTableSetFileFormat, List<DDLTaskPB> lotTasks) {
    lotTasks.add(buildDdlTask(getAlterTableBuilder(alterTableSetFileFormat)
        .setType(AlterTable.OpType.ALTER_TABLE_SET_FILEFORMAT)
        .setStorageDescriptor(buildStorageDescriptor(
            TableFileFormat.getStorageDescriptor(alterTableSetFileFormat.toFileFormat.getFormatName().name)))
        .build()));
    return null;
  }

  @Override
  public Void visit(AlterTableChangeColumn alterTableChangeColumn, List<DDLTaskPB> lotTasks) {
    // The column name is passed in its written case here, while the table name is lowercased.
    AlterColumn.Builder builder = AlterColumn.newBuilder()
        .setType(AlterColumn.OpType.ALTER_TABLE_COLUMN)
        .setProject(getProject(alterTableChangeColumn.getTable().getName()))
        .setTableName(alterTableChangeColumn.getTable().getName().getName().name().toLowerCase())
        .setColumnName(alterTableChangeColumn.getColumn().name);
    if (alterTableChangeColumn.isChangePosition()) {
      if (alterTableChangeColumn.getAfterColumn() == null) {
        // Moving a column without an after-column sends an empty NewPosition message, which is
        // distinct from not sending a position at all.
        builder.setNewPosition(AlterColumn.NewPosition.newBuilder());
      } else {
        builder.setNewPosition(AlterColumn.NewPosition.newBuilder().setAfterColumn(alterTableChangeColumn.getAfterColumn().name));
      }
    }
    if (alterTableChangeColumn.getChangeNullable() != null) {
      builder.setNullable(alterTableChangeColumn.getChangeNullable());
    }
    if (alterTableChangeColumn.getDefaultValue() != null) {
      builder.setDefaultValue(alterTableChangeColumn.getDefaultValueString());
    }
    if (alterTableChangeColumn.getComment() != null) {
      builder.setNewComment(alterTableChangeColumn.getComment().value());
    }
    // A rename is sent only when the new name differs ignoring case. For example, changing col to
    // COL sends no new name, while col to c2 sends c2.
    if (alterTableChangeColumn.getNewName() != null && !alterTableChangeColumn.getNewName()
        .name.equalsIgnoreCase(alterTableChangeColumn.getColumn().name)) {
      builder.setNewName(alterTableChangeColumn.getNewName().name().toLowerCase());
    }
    if (alterTableChangeColumn.getNewType() != null) {
      // The new type is resolved from the tree and sent both as a protobuf Type and as a TypeInfo,
      // both derived from the same resolved type.
      Type type = TreeExt.type(alterTableChangeColumn.getNewType());
      builder.setNewType(getType(type));
      builder.setNewTypeInfo(getTypeInfo(type));
    }
    lotTasks.add(buildDdlTask(builder.build()));
    return null;
  }

  @Override
  public Void visit(AlterPartitionRename alterPartitionRename, List<DDLTaskPB> lotTasks) {
    lotTasks.add(buildDdlTask(AlterPartition.newBuilder()
        .setType(AlterPartition.OpType.ALTER_TABLE_PARTITION_RENAME)
        .setProject(getProject(alterPartitionRename.getTable().getName()))
        .setTableName(alterPartitionRename.getTable().getName().getName().name().toLowerCase())
        .setPartSpec(getPartitionSpec(alterPartitionRename.getTablePartition().getPartitions()))
        .setRenameToPartSpec(getPartitionSpec(alterPartitionRename.getToPartitions())).build()));
    return null;
  }

  @Override
  public Void visit(AlterTableProperties alterTableProperties, List<DDLTaskPB> lotTasks) {
    AlterTable.Builder builder = getAlterTableBuilder(alterTableProperties);

    // Each clause that is present overwrites the type, so when several are given the last one
    // checked wins; comment together with lifecycle, for example, ends as
    // ALTER_TABLE_CHANGE_LIFECYCLE, though all of the new values are still set.
    if (alterTableProperties.getChangeLogs() != null) {
      builder.setType(AlterTable.OpType.ALTER_TABLE_CHANGE_CHANGELOGS);
      builder.setNewChangeLogs(alterTableProperties.getChangeLogs().value.intValue());
    }

    if (alterTableProperties.getComment() != null) {
      builder.setType(AlterTable.OpType.ALTER_TABLE_CHANGE_COMMENT);
      builder.setNewComment(alterTableProperties.getComment().value);
    }

    if (alterTableProperties.getHubLifecycle() != null) {
      builder.setType(AlterTable.OpType.ALTER_TABLE_ENABLE_HUB);
      builder.setNewHubLifecycle(alterTableProperties.getHubLifecycle().value.intValue());
    }

    if (alterTableProperties.getLifecycleClause() != null) {
      builder.setType(AlterTable.OpType.ALTER_TABLE_CHANGE_LIFECYCLE);
      // The lifecycle value is read through Number here, so any numeric literal type is accepted
      // before it is narrowed to int.
      builder.setNewLifeCycle(((Number) TreeExt.value(alterTableProperties.getLifecycleClause().getLifecycleDays())).intValue());
    }

    if (alterTableProperties.getProperties() != null) {
      builder.setType(AlterTable.OpType.ALTER_TABLE_CHANGE_PROPERTIES);
      for (KeyValueProperty property : alterTableProperties.getProperties()) {
        builder.addProperties(AlterTable.Properties.newBuilder()
            .setKey(property.getKey().value())
            .setValue(property.getValue().value())
            .build());
      }
    }

    lotTasks.add(buildDdlTask(builder.build()));
    return null;
  }

  @Override
  public Void visit(AlterTableMergeFiles alterTableMergeFiles, List<DDLTaskPB> lotTasks) {
    MergeSmallFiles.Builder builder = MergeSmallFiles.newBuilder()
        .setType(MergeSmallFiles.OpType.MERGE_SMALL_FILES)
        .setProject(getProject(alterTableMergeFiles.getTable().getName()))
        .setTableName(alterTableMergeFiles.getTable().getName().getName().name().toLowerCase());
    lotTasks.add(buildDdlTask(builder.build()));
    return null;
  }

  @Override
  public Void visit(AlterPartitionMergeFiles alterPartitionMergeFiles, List<DDLTaskPB> lotTasks) {
    MergeSmallFiles.Builder builder = MergeSmallFiles.newBuilder()
        .setType(MergeSmallFiles.OpType.MERGE_SMALL_FILES)
        .setProject(getProject(alterPartitionMergeFiles.getTable().getName()))
        .setTableName(alterPartitionMergeFiles.getTable().getName().getName().name().toLowerCase())
        .setPartSpec(getPartitionSpec(alterPartitionMergeFiles.getTablePartition().getPartitions()));
    lotTasks.add(buildDdlTask(builder.build()));
    return null;
  }

  @Override
  public Void visit(AlterTableShards alterTableShards, List<DDLTaskPB> lotTasks) {
    AlterTable.Builder builder = getAlterTableBuilder(alterTableShards);
    // Without a shard count the request is treated as enabling the hub, and the hub lifecycle
    // below may still be set.
    if (alterTableShards.getShards() != null) {
      builder.setType(AlterTable.OpType.ALTER_TABLE_SHARDS);
    } else {
      builder.setType(AlterTable.OpType.ALTER_TABLE_ENABLE_HUB);
    }
    if (alterTableShards.getShards() != null) {
      builder.setNewShardNum(alterTableShards.getShards().value.intValue());
    }
    // Shard keys become bucket columns of a fresh storage descriptor, lowercased; sort columns are
    // added only when there are keys.
    if (alterTableShards.getKeys() != null && !alterTableShards.getKeys().isEmpty()) {
      StorageDescriptorProtos.StorageDescriptor.Builder sdBuilder = StorageDescriptorProtos.StorageDescriptor.newBuilder();
      for (Identifier key : alterTableShards.getKeys()) {
        sdBuilder.addBucketCols(key.name().toLowerCase());
      }
      if (alterTableShards.getSorts() != null && !alterTableShards.getSorts().isEmpty()) {
        for (OrderByExpression sort : alterTableShards.getSorts()) {
          assert sort.getExpression() instanceof ColumnVariableFactor;
          sdBuilder.addSortCols(StorageDescriptorProtos.StorageDescriptor.Order.newBuilder()
              .setCol(((ColumnVariableFactor) sort.getExpression()).getName().name().toLowerCase())
              .setOrder(sort.isDesc() ? 0 : 1));
        }
      }
      builder.setStorageDescriptor(sdBuilder);
    }
    if (alterTableShards.getHubLifecycleDays() != null) {
      builder.setNewHubLifecycle(alterTableShards.getHubLifecycleDays().value.intValue());
    }
    lotTasks.add(buildDdlTask(builder.build()));
    return null;
  }

  @Override
  public Void visit(AlterTableClustered alterTableClustered, List<DDLTaskPB> lotTasks) {
    // With no partition spec the whole table is reclustered using its resolved storage descriptor;
    // with a spec only that partition is, using the partition's resolved descriptor.
    if (alterTableClustered.getPartitionSpec() == null) {
      AlterTable.Builder builder = getAlterTableBuilder(alterTableClustered);
      Table table = TreeExt.table(alterTableClustered.getTable());
      builder.setType(AlterTable.OpType.ALTER_TABLE_CLUSTERED)
          .setProject(table.getProject())
          .setTableName(table.getName())
          .setStorageDescriptor(buildStorageDescriptor(table.getStorageDescriptor()));
      lotTasks.add(buildDdlTask(builder.build()));
    } else {
      AlterPartition.Builder builder = AlterPartition.newBuilder()
          .setType(AlterPartition.OpType.ALTER_TABLE_PARTITION_CLUSTERED)
          .setProject(getProject(alterTableClustered.getTable().getName()))
          .setTableName(alterTableClustered.getTable().getName().getName().name().toLowerCase())
          .setPartSpec(getPartitionSpec(alterTableClustered.getPartitionSpec()))
          .setStorageDescriptor(buildStorageDescriptor(
              TreeExt.partition(alterTableClustered.getPartitionSpec()).getStorageDescriptor()));
      lotTasks.add(buildDdlTask(builder.build()));
    }
    return null;
  }

  @Override
  public Void visit(AlterTableTouch alterTableTouch, List<DDLTaskPB> lotTasks) {
    AlterTable.Builder builder = getAlterTableBuilder(alterTableTouch)
        .setType(AlterTable.OpType.ALTER_TABLE_TOUCH);
    // Naming partitions switches the task from touching the table to touching each listed
    // partition.
    if (alterTableTouch.getPartitions() != null) {
      builder.setType(AlterTable.OpType.ALTER_TABLE_TOUCH_PARTITION);
      for (SyntaxTreeNodeList<PartitionExpression> partition : alterTableTouch.getPartitions()) {
        builder.addTouchPartitions(getPartitionSpec(partition));
      }
    }
    lotTasks.add(buildDdlTask(builder.build()));
    return null;
  }

  @Override
  public Void visit(AlterPartitionProperties alterPartitionProperties, List<DDLTaskPB> lotTasks) {
    AlterPartition.Builder builder = AlterPartition.newBuilder()
        .setType(AlterPartition.OpType.ALTER_TABLE_PARTITION_PROPERTIES)
        .setProject(getProject(alterPartitionProperties.getTable().getName()))
        .setTableName(alterPartitionProperties.getTable().getName().getName().name().toLowerCase());
    alterPartitionProperties.getProperties().forEach(property -> {
      // Both keys and values are lowercased before sending, so a value written as ABC is stored as
      // abc.
      builder.addProperties(AlterPartition.Properties.newBuilder()
          .setKey(property.getKey().value.toLowerCase())
          .setValue(property.getValue().value.toLowerCase()));
    });
    // The partition spec is optional here, so the same message serves properties set without a
    // partition.
    if (alterPartitionProperties.getTablePartition().getPartitions() != null) {
      builder.setPartSpec(getPartitionSpec(alterPartitionProperties.getTablePartition().getPartitions()));
    }
    lotTasks.add(buildDdlTask(builder.build()));
    return null;
  }

  @Override
  public Void visit(AlterTableEnableHub alterTableEnableHub, List<DDLTaskPB> lotTasks) {
    // Shards and lifecycle are both dereferenced, so this statement must carry both.
    lotTasks.add(buildDdlTask(getAlterTableBuilder(alterTableEnableHub)
        .setType(AlterTable.OpType.ALTER_TABLE_ENABLE_HUB)
        .setNewShardNum(alterTableEnableHub.getShards().value.intValue())
        .setNewHubLifecycle(alterTableEnableHub.getLifecycle().value.intValue())
        .build()));
    return null;
  }

  @Override
  public Void visit(AlterTableChangeOwner alterTableChangeOwner, List<DDLTaskPB> lotTasks) {
    lotTasks.add(buildDdlTask(getAlterTableBuilder(alterTableChangeOwner)
        .setType(AlterTable.OpType.ALTER_TABLE_CHANGE_OWNER)
        .setNewOwner(alterTableChangeOwner.getOwner().value)
        .build()));
    return null;
  }

  @Override
  public Void visit(AlterPartitionLifecycle alterPartitionLifecycle, List<DDLTaskPB> lotTasks) {
    // Lifecycle switching is sent as a partition property change with the key lifecycleenabled and
    // the value true or false.
    AlterPartition.Builder builder = AlterPartition.newBuilder()
        .setType(AlterPartition.OpType.ALTER_TABLE_PARTITION_PROPERTIES)
        .setProject(getProject(alterPartitionLifecycle.getTable().getName()))
        .setTableName(alterPartitionLifecycle.getTable().getName().getName().name().toLowerCase())
        .addProperties(AlterPartition.Properties.newBuilder()
            .setKey("lifecycleenabled")
            .setValue(alterPartitionLifecycle.enable ? "true" : "false"));
    builder.setPartSpec(getPartitionSpec(alterPartitionLifecycle.getTablePartition().getPartitions()));
    lotTasks.add(buildDdlTask(builder.build()));
    return null;
  }

  @Override
  public Void visit(DropFunctionStatement dropFunctionStatement, List<DDLTaskPB> lotTasks) {
    lotTasks.add(buildDdlTask(DropFunction.newBuilder()
        .setType(DropFunction.OpType.DROP_FUNCTION)
        .setProject(getProject(dropFunctionStatement.getName()))
        .setFunctionName(dropFunctionStatement.getName().getName().name().toLowerCase())
        .setIfExists(dropFunctionStatement.isCheckExists())
        .build()));
    return null;
  }

  @Override
  public Void visit(CreateUserDefinedFunctionStatement createFunctionStatement, List<DDLTaskPB> lotTasks) {
    // Resource names are joined with a comma and a space; resources a.jar and b.py become a.jar,
    // b.py.
    StringBuilder sb = new StringBuilder();
    for (StringLiteral resource : createFunctionStatement.getResources()) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(resource.value);
    }
    lotTasks.add(buildDdlTask(CreateFunction.newBuilder()
        .setType(CreateFunction.OpType.CREATE_FUNCTION)
        .setProject(defaultProject)
        .setFunctionName(createFunctionStatement.getFunctionName().name)
        .setClassPath(createFunctionStatement.getClassPath().value)
        .setResource(sb.toString()).build()));
    return null;
  }

  @Override
  public Void visit(AlterViewRename alterViewRename, List<DDLTaskPB> lotTasks) {
    lotTasks.add(buildDdlTask(AlterView.newBuilder()
        .setType(AlterView.OpType.ALTER_VIEW_RENAME)
        .setProject(getProject(alterViewRename.getView()))
        .setViewName(alterViewRename.getView().getName().name().toLowerCase())
        .setNewViewName(alterViewRename.getToName().name).build()));
    return null;
  }

  @Override
  public Void visit(AlterViewChangeOwner alterViewChangeOwner, List<DDLTaskPB> lotTasks) {
    lotTasks.add(buildDdlTask(AlterView.newBuilder()
        .setType(AlterView.OpType.ALTER_VIEW_CHANGE_OWNER)
        .setProject(getProject(alterViewChangeOwner.getView()))
        .setViewName(alterViewChangeOwner.getView().getName().name().toLowerCase())
        .setNewOwner(alterViewChangeOwner.getOwner().value).build()));
    return null;
  }

  @Override
  public Void visit(AlterViewProperties alterViewProperties, List<DDLTaskPB> ddlTaskPBs) {
    // View properties are sent as an AlterTable property change on the view's name.
    AlterTable.Builder alter = AlterTable.newBuilder();
    alter.setType(AlterTable.OpType.ALTER_TABLE_CHANGE_PROPERTIES)
        .setProject(getProject(alterViewProperties.getView()))
        .setTableName(alterViewProperties.getView().getName().name().toLowerCase());
    for (KeyValueProperty property : alterViewProperties.getProperties()) {
      // Only the comment key, matched ignoring case, is forwarded; every other key is dropped, and
      // a statement without comment sends an empty property list.
      if (property.getKey().value.equalsIgnoreCase("comment")) {
        alter.addProperties(AlterTable.Properties.newBuilder()
            .setKey("comment")
            .setValue(property.getValue().value()));
      }
    }
    ddlTaskPBs.add(buildDdlTask(alter.build()));
    return null;
  }

  @Override
  public Void visit(AlterViewChangeColumn alterViewChangeColumn, List<DDLTaskPB> ddlTaskPBs) {
    AlterColumn.Builder alter = AlterColumn.newBuilder();
    // Only the column comment can change for a view, and getComment must be non-null because it is
    // dereferenced.
    alter.setType(AlterColumn.OpType.ALTER_TABLE_COLUMN)
        .setProject(getProject(alterViewChangeColumn.getView()))
        .setTableName(alterViewChangeColumn.getView().getName().name().toLowerCase())
        .setColumnName(alterViewChangeColumn.getColumn().name().toLowerCase())
        .setNewComment(alterViewChangeColumn.getComment().value());
    ddlTaskPBs.add(buildDdlTask(alter.build()));
    return null;
  }

  @Override
  public Void visit(TruncateTableStatement truncateTableStatement, List<DDLTaskPB> lotTasks) {
    TruncateTable.Builder builder = TruncateTable.newBuilder()
        .setType(TruncateTable.OpType.TRUNCATE_TABLE)
        .setProject(getProject(truncateTableStatement.getTablePartition().getTable().getName()))
        .setTableName(truncateTableStatement.getTablePartition().getTable().getName().getName().name().toLowerCase());
    // Without a partition the whole table is truncated; with one only that spec is named.
    if (truncateTableStatement.getTablePartition().getPartitions() != null) {
      builder.setPartSpec(getPartitionSpec(truncateTableStatement.getTablePartition().getPartitions()));
    }
    lotTasks.add(buildDdlTask(builder.build()));
    return null;
  }

  @Override
  public Void visit(ShowMetaStatement showMetaStatement, List<DDLTaskPB> lotTasks) {
    // The project defaults to defaultProject unless the statement names one, and that name is not
    // lowercased here.
    String project = showMetaStatement.getProjectName() == null
        ? defaultProject : showMetaStatement.getProjectName().name();
    TablePartition tp = showMetaStatement.getTablePartition();

    // Each supported type builds one task; any other type adds nothing to the list.
    if (showMetaStatement.type == ShowMetaStatement.Type.TABLES) {
      ShowTables.Builder builder = ShowTables.newBuilder()
          .setType(ShowTables.OpType.SHOW_TABLES)
          .setProject(project);
      if (showMetaStatement.getPattern() != null) {
        builder.setPattern(showMetaStatement.getPattern().value());
      }
      lotTasks.add(buildDdlTask(builder.build()));
    } else if (showMetaStatement.type == ShowMetaStatement.Type.TABLE_EXTENDED) {
      ShowTableExtended.Builder builder = ShowTableExtended.newBuilder()
          .setType(ShowTableExtended.OpType.SHOW_TABLE_EXTENDED)
          .setProject(project);
      if (showMetaStatement.getPattern() != null) {
        builder.setPattern(showMetaStatement.getPattern().value());
      }
      // A table partition overrides any pattern: the pattern is replaced by the lowercased table
      // name and the partition spec is added.
      if (tp != null) {
        builder.setPattern(tp.getTable().getName().getName().name().toLowerCase())
            .setPartSpec(getPartitionSpec(tp.getPartitions()));
      }
      lotTasks.add(buildDdlTask(builder.build()));
    } else if (showMetaStatement.type == ShowMetaStatement.Type.PARTITIONS) {
      // PARTITIONS and CHANGELOGS read tp without a null check, so these statements must name a
      // table.
      ShowPartitions.Builder builder = ShowPartitions.newBuilder()
          .setType(ShowPartitions.OpType.SHOW_PARTITIONS)
          .setProject(getProject(tp.getTable().getName()))
          .setTableName(tp.getTable().getName().getName().name().toLowerCase());
      if (tp.getPartitions() != null) {
        builder.setPartSpec(getPartitionSpec(tp.getPartitions()));
      }
      lotTasks.add(buildDdlTask(builder.build()));
    } else if (showMetaStatement.type == ShowMetaStatement.Type.CHANGELOGS) {
      ShowChangeLogs.Builder builder = ShowChangeLogs.newBuilder()
          .setType(ShowChangeLogs.OpType.SHOW_CHANGE_LOGS)
          .setProject(getProject(tp.getTable().getName()))
          .setTableName(tp.getTable().getName().getName().name().toLowerCase());
      if (tp.getPartitions() != null) {
        builder.setPartSpec(getPartitionSpec(tp.getPartitions()));
      }
      if (showMetaStatement.getChangelogId() != null) {
        // The optional changelog id is passed by its identifier name to select one log entry.
        builder.setLogId(showMetaStatement.getChangelogId().name());
      }
      lotTasks.add(buildDdlTask(builder.build()));
    } else if (showMetaStatement.type == ShowMetaStatement.Type.RECYCLEBIN) {
      ShowRecycleBin.Builder builder = ShowRecycleBin.newBuilder()
          .setType(ShowRecycleBin.OpType.SHOW_RECYCLE_BIN)
          .setProject(project);
      lotTasks.add(buildDdlTask(builder.build()));
    }
    return null;
  }

  @Override
  public Void visit(TableVariableStatement tableVariableStatement, List<DDLTaskPB> lotTasks) {
    // LIST and DESCRIBE are the only handled types; any other adds no task.
    if (tableVariableStatement.getType() == TableVariableStatement.Type.LIST) {
      ShowVariables.Builder builder = ShowVariables.newBuilder()
          .setType(ShowVariables.OpType.SHOW_VARIABLES);
      if (tableVariableStatement.getPattern() != null) {
        builder.setPattern(tableVariableStatement.getPattern().value());
      }
      lotTasks.add(buildDdlTask(builder.build()));
    } else if (tableVariableStatement.getType() == TableVariableStatement.Type.DESCRIBE) {
      String varOriginalName = TreeExt.varOriginalName(tableVariableStatement.getTableVariable());
      // Describing needs the variable's original name from an earlier pass; without it the whole
      // generation fails with a RuntimeException.
      if (StringUtils.isNullOrEmpty(varOriginalName)) {
        throw new RuntimeException("can't get original variable name of " + tableVariableStatement.getTableVariable().name);
      }
      DescribeVariable.Builder builder = DescribeVariable.newBuilder()
          .setExtended(tableVariableStatement.isExtended())
          .setType(DescribeVariable.OpType.DESCRIBE_VARIABLE)
          .setVariableName(varOriginalName);
      if (varSignature != null && varSignature.containsKey(tableVariableStatement.getTableVariable())) {
        // The signature is the cache entry's name followed by a slash, and it is set only when
        // generateLots captured a map that holds this variable.
        builder.setSignatures(varSignature.get(tableVariableStatement.getTableVariable()).getName() + "/");
      }
      lotTasks.add(buildDdlTask(builder
          .build()));
    }
    return null;
  }

  @Override
  public Void visit(DescribeStatement describeStatement, List<DDLTaskPB> lotTasks) {
    // The partition spec is optional; the extended flag is passed through as it is.
    DescribeTable.Builder builder = DescribeTable.newBuilder()
        .setType(DescribeTable.OpType.DESCRIBE_TABLE)
        .setProject(getProject(describeStatement.getTablePartition().getTable().getName()))
        .setTableName(describeStatement.getTablePartition().getTable().getName().getName().name().toLowerCase())
        .setExtended(describeStatement.isExtended());
    if (describeStatement.getTablePartition().getPartitions() != null) {
      builder.setPartSpec(getPartitionSpec(describeStatement.getTablePartition().getPartitions()));
    }
    lotTasks.add(buildDdlTask(builder.build()));
    return null;
  }

  @Override
  public Void visit(PurgeStatement purgeStatement, List<DDLTaskPB> lotTasks) {
    // A table target purges that table; no table means PURGE ALL, which always uses
    // defaultProject.
    if (purgeStatement.getTable() != null) {
      lotTasks.add(buildDdlTask(PurgeTable.newBuilder()
          .setType(PurgeTable.OpType.PURGE_TABLE)
          .setProject(getProject(purgeStatement.getTable().getName()))
          .setTableName(purgeStatement.getTable().getName().getName().name().toLowerCase())
          .build()));
    } else { // PURGE ALL
      lotTasks.add(buildDdlTask(PurgeTable.newBuilder()
          .setProject(defaultProject)
          .setType(PurgeTable.OpType.PURGE_ALL)
          .build()));
    }
    return null;
  }

  @Override
  public Void visit(UndoStatement undoStatement, List<DDLTaskPB> lotTasks) {
    // Undo and redo build the same message and differ only in the operator type; the log id
    // identifier is required.
    UndoRedoOperation.Builder builder = UndoRedoOperation.newBuilder()
        .setType(UndoRedoOperation.OpType.UNDO)
        .setProject(getProject(undoStatement.getTablePartition().getTable().getName()))
        .setTableName(undoStatement.getTablePartition().getTable().getName().getName().name().toLowerCase())
        .setLogId(undoStatement.getLogId().name);
    if (undoStatement.getTablePartition().getPartitions() != null) {
      builder.setPartSpec(getPartitionSpec(undoStatement.getTablePartition().getPartitions()));
    }
    lotTasks.add(buildDdlTask(builder.build()));
    return null;
  }

  @Override
  public Void visit(RedoStatement redoStatement, List<DDLTaskPB> lotTasks) {
    UndoRedoOperation.Builder builder = UndoRedoOperation.newBuilder()
        .setType(UndoRedoOperation.OpType.REDO)
        .setProject(getProject(redoStatement.getTablePartition().getTable().getName()))
        .setTableName(redoStatement.getTablePartition().getTable().getName().getName().name().toLowerCase())
        .setLogId(redoStatement.getLogId().name);
    if (redoStatement.getTablePartition().getPartitions() != null) {
      builder.setPartSpec(getPartitionSpec(redoStatement.getTablePartition().getPartitions()));
    }
    lotTasks.add(buildDdlTask(builder.build()));
    return null;
  }

  @Override
  public Void visit(LoadStatement loadStatement, List<DDLTaskPB> lotTasks) {
    // The table name is lowercased, and the path and the overwrite and local flags are taken as
    // they are.
    LoadData.Builder builder = LoadData.newBuilder()
        .setPath(loadStatement.path.value())
        .setTableName(loadStatement.table.getTable().getName().getName().name().toLowerCase())
        .setIsOverwrite(loadStatement.isOverwrite)
        .setIsLocal(loadStatement.isLocal);
    Identifier project = loadStatement.table.getTable().getName().getProjectName();
    // Unlike most visitors, the project is set only when written explicitly; there is no fallback
    // to defaultProject.
    if (project != null) {
      builder.setProject(project.name().toLowerCase());
    }
    if (loadStatement.table.getPartitions() != null) {
      builder.setPartSpec(getPartitionSpec(loadStatement.table.getPartitions()));
    }
    lotTasks.add(buildDdlTask(builder.build()));
    return null;
  }

  @Override
  public Void visit(DeleteStatisticValueStatement deleteStatisticValueStatement, List<DDLTaskPB> ddlTaskPBS) {
    TableStatistic.Builder builder = TableStatistic.newBuilder();
    builder.setType(TableStatistic.OpType.DELETE_STATISTIC_VALUE)
        .setProject(getProject(deleteStatisticValueStatement.getTable().getTable().getName()))
        .setTableName(deleteStatisticValueStatement.getTable().getTable().getName().getName().name().toLowerCase());
    // The partition spec is sent only when the partition list is present and non-empty.
    if (deleteStatisticValueStatement.getTable().getPartitions() != null
        && !deleteStatisticValueStatement.getTable().getPartitions().isEmpty()) {
      builder.setPartSpec(getPartitionSpec(deleteStatisticValueStatement.getTable().getPartitions()));
    }
    if (deleteStatisticValueStatement.getColumns() != null) {
      // Each inner list becomes one column combination, so (a, b), (c) yields two combinations of
      // two and one lowercased names.
      for (SyntaxTreeNodeList<Identifier> col : deleteStatisticValueStatement.getColumns()) {
        TableStatistic.ColumnCombination.Builder bd = TableStatistic.ColumnCombination.newBuilder();
        for (Identifier identifier : col) {
          bd.addColumnName(identifier.name().toLowerCase());
        }
        builder.addColumnCombination(bd);
      }
    }
    ddlTaskPBS.add(buildDdlTask(builder.build()));
    return null;
  }

  @Override
  public Void visit(StatisticStatement statisticStatement, List<DDLTaskPB> ddlTaskPBS) {
    StatisticMeta.Builder builder = StatisticMeta.newBuilder()
        .setType(statisticStatement.getType() == StatisticStatement.Type.ADD ? StatisticMeta.OpType.ADD : StatisticMeta.OpType.DELETE)
        .setProject(getProject(statisticStatement.getTable().getName()))
        .setTableName(statisticStatement.getTable().getName().getName().name().toLowerCase());
    StatisticInfo info = statisticStatement.getInfo();
    assert info != null;
    // The statistic category is mapped to StatName by enum name, so both enums must share the
    // spelling.
    builder.setName(StatisticMeta.StatName.valueOf(info.getCategory().name()));
    if (info.getColumns() != null && !info.getColumns().isEmpty()) {
      for (ColumnVariableFactor columnVariableFactor : info.getColumns()) {
        builder.addColumnNames(columnVariableFactor.getName().name().toLowerCase());
      }
    }
    if (info.getFilter() != null) {
      // The filter is sent in its original source text when an earlier pass recorded it, and
      // otherwise as the expression's toString.
      String condition = TreeExt.originStatDef(info.getFilter());
      if (condition == null) {
        condition = info.getFilter().toString();
      }
      builder.setCondition(condition);
    }
    ddlTaskPBS.add(buildDdlTask(builder.build()));
    return null;
  }

  @Override
  public Void visit(ShowStatement showStatement, List<DDLTaskPB> ddlTaskPBS) {
    // Only the statistic forms of SHOW are expected here; LIST versus SHOW decides the operator.
    assert showStatement.getType() == ShowStatement.Type.STATISTIC
        || showStatement.getType() == ShowStatement.Type.STATISTIC_LIST;
    StatisticMeta.Builder builder = StatisticMeta.newBuilder()
        .setType(showStatement.getType() == ShowStatement.Type.STATISTIC_LIST ? StatisticMeta.OpType.LIST : StatisticMeta.OpType.SHOW);
    TablePartition tp = showStatement.getTablePartition();
    // Without a table partition the message carries only its type; project, table, spec and
    // columns are all skipped.
    if (tp != null) {
      builder.setProject(getProject(tp.getTable().getName()))
          .setTableName(tp.getTable().getName().getName().name().toLowerCase());
      if (tp.getPartitions() != null && !tp.getPartitions().isEmpty()) {
        builder.setPartSpec(getPartitionSpec(tp.getPartitions()));
      }
      if (showStatement.getColumns() != null && !showStatement.getColumns().isEmpty()) {
        for (Identifier col : showStatement.getColumns()) {
          builder.addColumnNames(col.name().toLowerCase());
        }
      }
    }
    ddlTaskPBS.add(buildDdlTask(builder.build()));
    return null;
  }

  /**
   * Partition specs without a location, used for statements that only name partitions.
   */
  private PartitionSpec getPartitionSpec(SyntaxTreeNodeList<PartitionExpression> partition) {
    return getPartitionSpec(partition, null);
  }

  private PartitionSpec getPartitionSpec(PartitionWithLocation partition) {
    return getPartitionSpec(partition.getPartitionSpec(), partition.getLocation());
  }

  /**
   * Builds the spec item by item, in written order, with lowercased keys and constant values. A
   * location, when given, is stored as the location of the spec's storage descriptor.
   */
  private PartitionSpec getPartitionSpec(SyntaxTreeNodeList<PartitionExpression> partition, StringLiteral location) {
    PartitionSpec.Builder builder = PartitionSpec.newBuilder();
    for (PartitionExpression partitionExpression : partition) {
      builder.addItems(PartitionSpec.Items.newBuilder()
          .setKey(partitionExpression.getName().name().toLowerCase())
          .setValue(getPartitionValue(partitionExpression.getValue())));
    }
    if (location != null) {
      // getSdBuilder creates the nested descriptor on demand, so only the location is set inside
      // it.
      builder.setSd(builder.getSdBuilder().setLocation(location.value()));
    }
    return builder.build();
  }

  /**
   * String values are used as they are, but numbers keep the literal's source text rather than a
   * conversion of the parsed value, so a partition value keeps the spelling it had in the
   * statement. Any other value type hits the assert, and the method returns null when assertions
   * are disabled.
   */
  private static Constant getPartitionValue(Expression partitionExpression) {
    Object value = TreeExt.value(partitionExpression);
    if (value instanceof String) {
      return Constant.newBuilder().setString(value.toString()).build();
    } else if (value instanceof Long || value instanceof Integer || value instanceof Double) {
      return Constant.newBuilder().setString(partitionExpression.parseTreeInfo().text()).build();
    } else {
      assert false;
      return null;
    }
  }

  /**
   * Shared start of AlterTable messages: project and lowercased table name are filled in, and
   * callers add the type and payload.
   */
  private AlterTable.Builder getAlterTableBuilder(AbstractAlterTableStatement t) {
    return AlterTable.newBuilder()
        .setProject(getProject(t.getTable().getName()))
        .setTableName(t.getTable().getName().getName().name().toLowerCase());
  }

  /**
   * Builds column descriptions from a resolved table type, with comments from the matching
   * declarations by position. Declarations may be null or shorter than the column list; columns
   * past their end get no comment.
   */
  private Iterable<ColumnDescription> getColumns(List<NameType> columnDeclarations, TableType tableType) {
    List<ColumnDescription> columns = new ArrayList<>();
    for (int i = 0; i < tableType.columnTypes.size(); i++) {
      ColumnType column = tableType.columnTypes.get(i);
      Type type = column.getType();
      ColumnDescription.Builder builder = ColumnDescription.newBuilder()
          .setIndex(i)
          .setName(column.getName())
          .setType(getType(type))
          .setTypeInfo(getTypeInfo(type));
      // Columns from resolved view types are expected to be nullable, so no nullable flag is ever
      // written here.
      assert column.isNullable();
      if (columnDeclarations != null && columnDeclarations.size() > i
          && columnDeclarations.get(i).getComment() != null) {
        builder.setComment(columnDeclarations.get(i).getComment().value);
      }
      columns.add(builder.build());
    }
    return columns;
  }

  /**
   * Converts declared columns, resolving each declared type through TreeExt. Nullable is written
   * only when false, so a nullable column sends no flag.
   */
  private Iterable<ColumnDescription> getColumns(TableTypeDeclaration columnSchema) {
    List<ColumnDescription> columns = new ArrayList<>();
    for (int i = 0; i< columnSchema.getColumns().size(); i++) {
      NameType column = columnSchema.getColumns().get(i);
      // Columns whose names end in __var_size_fields__ are skipped, but the index keeps the
      // declaration position. For example, with such a column at position 1, the next column still
      // gets index 2.
      if (column.getName().name().endsWith("__var_size_fields__")) {
        continue;
      }
      Type type = TreeExt.type(column.getType());
      ColumnDescription.Builder builder = ColumnDescription.newBuilder()
          .setIndex(i)
          .setName(column.getName().name().toLowerCase())
          .setType(getType(type))
          .setTypeInfo(getTypeInfo(type));
      if (!column.isNullable()) {
        builder.setNullable(false);
      }
      if (column.getDefaultValue() != null) {
        builder.setDefaultValue(column.getDefaultValueString());
      }
      if (column.getComment() != null) {
        builder.setComment(column.getComment().value);
      }
      columns.add(builder.build());
    }
    return columns;
  }

  /**
   * Converts metadata columns by position, lowercasing names. Optional nullable, default and
   * comment fields are written only when they differ from the protobuf defaults or are present.
   */
  public Iterable<ColumnDescription> getColumns(List<Column> cols) {
    List<ColumnDescription> columns = new ArrayList<>();
    for (int i = 0; i < cols.size(); i++) {
      Column col = cols.get(i);
      Type type = col.getType();
      ColumnDescription.Builder builder = ColumnDescription.newBuilder()
          .setIndex(i)
          .setName(col.getName().toLowerCase())
          .setType(getType(type))
          .setTypeInfo(getTypeInfo(type));
      if (!col.isNullable()) {
        builder.setNullable(false);
      }
      if (col.getDefaultValue() != null) {
        builder.setDefaultValue(col.getDefaultValue());
      }
      if (col.getComment() != null) {
        builder.setComment(col.getComment());
      }
      columns.add(builder.build());
    }
    return columns;
  }

  /**
   * The protobuf Type is derived from the TypeInfo, so ANY also becomes its binary equivalent
   * here.
   */
  private TypesProtos.Type getType(Type type) {
    TypesProtos.Type lotType = ConvertUtils.lotType(getTypeInfo(type));
    assert lotType != null;
    return lotType;
  }

  private TypeInfo.Builder getTypeInfo(Type type) {
    // ANY has no direct conversion, so it is described as BINARY.
    if (type == AnyType.ANY) {
      return getTypeInfo(BinaryType.BINARY);
    }
    TypeInfo.Builder typeInfo = ConvertUtils.convertType(type);
    assert typeInfo != null;
    return typeInfo;
  }

  /**
   * Finds the SqlDDL builder setter named set plus the message's simple class name; CreateTable,
   * for example, is passed to setCreateTable. A message class without such a setter ends in a
   * RuntimeException.
   */
  private DDLTaskPB buildDdlTask(Message priv) {
    Ddltask.SqlDDL.Builder builder = Ddltask.SqlDDL.newBuilder();
    try {
      Method method = Ddltask.SqlDDL.Builder.class
          .getMethod("set" + priv.getClass().getSimpleName(), priv.getClass());
      method.invoke(builder, priv);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return Ddltask.DDLTaskPB.newBuilder()
        .setSqlDDL(builder)
        .build();
  }

  private Iterable<Privileges.PrivilegeProperty> getProperties(SyntaxTreeNodeList<KeyValueProperty> properties) {
    List<Privileges.PrivilegeProperty> privProperties = new ArrayList<>();
    for (KeyValueProperty property : properties) {
      // A property written without a value is sent with an empty string value.
      privProperties.add(Privileges.PrivilegeProperty.newBuilder().setKey(property.getKey().value).setValue(property.getValue() == null ? "" : property.getValue().value).build());
    }
    return privProperties;
  }

  private String getProject(QualifiedName tableName) {
    return getProject(tableName.getProjectName());
  }

  private String getProject(Identifier projectName) {
    // A missing project falls back to defaultProject; an explicit one is lowercased.
    if (projectName == null) {
      return defaultProject;
    }
    return projectName.name.toLowerCase();
  }

  private Privileges.PrincipalDesc getPrincipal(PrincipalType type, Identifier name) {
    return Privileges.PrincipalDesc.newBuilder()
        .setName(name.name)
        .setType(type == PrincipalType.GROUP
            ? Privileges.PrincipalDesc.PrincipalType.USERGROUP
            : Privileges.PrincipalDesc.PrincipalType.valueOf(type.name()))
        .build();
  }

  private Privileges.PrincipalDesc getPrincipal(PrivilegePrincipal privilegePrincipal) {
    return getPrincipal(privilegePrincipal.getType(), privilegePrincipal.getName());
  }

  private Privileges.PrivilegeObjectDesc getPrivilegeObject(PrivilegeObject object) {
    return getPrivilegeObject(object.type, object.name, object.columns);
  }

  private Privileges.PrivilegeObjectDesc getPrivilegeObject(PrivilegeObject.ObjectType type, Identifier name) {
    return getPrivilegeObject(type, name, null);
  }

  /**
   * The object type is mapped by enum name, and the name and columns are optional. Column names
   * keep their written case here.
   */
  private Privileges.PrivilegeObjectDesc getPrivilegeObject(PrivilegeObject.ObjectType type, Identifier objName, List<Identifier> columns) {
    Privileges.PrivilegeObjectDesc.Builder builder = Privileges.PrivilegeObjectDesc.newBuilder()
        .setType(Privileges.PrivilegeObjectDesc.ObjectType.valueOf(type.name()));
    if (objName != null) {
      builder.setName(objName.name);
    }
    if (columns != null) {
      for (Identifier column : columns) {
        builder.addColumns(column.name);
      }
    }
    return builder.build();
  }

  private Privileges.PrivilegeDesc transformPrivileges(SyntaxTreeNodeList<Privilege> privileges) {
    Privileges.PrivilegeDesc.Builder builder = Privileges.PrivilegeDesc.newBuilder();
    for (Privilege privilege : privileges) {
      try {
        // valueOf throws IllegalArgumentException for names the protobuf enum lacks, and the catch
        // below turns that into a skip.
        builder.addPrivileges(Privileges.PrivilegeDesc.PrivilegeType.valueOf(privilege.type.name()));
      } catch (IllegalArgumentException e) {
        // privileges without a matching protobuf type are skipped
      }
    }
    return builder.build();
  }

  /**
   * Unlike buildDdlTask, this scans every public setter of the PrivDDL builder and invokes each
   * one whose first parameter is exactly the message class. Setters taking a Builder never match,
   * and a message class with no matching setter leaves the PrivDDL empty.
   */
  private DDLTaskPB buildPrivTask(Message priv) {
    Ddltask.PrivDDL.Builder builder = Ddltask.PrivDDL.newBuilder();
    for (Method method : Ddltask.PrivDDL.Builder.class.getMethods()) {
      if (method.getName().startsWith("set")
          && method.getParameterTypes()[0] == priv.getClass()) {
        try {
          method.invoke(builder, priv);
        } catch (Exception e) {
          assert false;
          throw new RuntimeException(e);
        }
      }
    }
    return Ddltask.DDLTaskPB.newBuilder()
        .setPrivDDL(builder)
        .build();
  }

  /**
   * Returns the protobuf default instance, with neither SqlDDL nor PrivDDL set, as a placeholder
   * so that a statement needing no work still contributes one entry to the list.
   */
  private DDLTaskPB emptyTask() {
    return Ddltask.DDLTaskPB.getDefaultInstance();
  }
}
