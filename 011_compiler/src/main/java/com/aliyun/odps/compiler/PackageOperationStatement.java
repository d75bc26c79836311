/*
 * Each statement kind is built by a factory that calls the private constructor and fills only the
 * child slots that kind needs. The parts occupy ten child slots, numbered 0 to 9, and are assigned
 * only through setChild and replaceChild. The setters are package-private, so from outside the
 * package parts can only come from the factories or from clone. toString regenerates the statement
 * text by switching on the type, and getCategory reports every kind as DDL.
 */
package com.aliyun.odps.compiler;

/**
 * The package statements: create, delete, describe, install and uninstall a package, add and
 * remove its items, allow and disallow a project to install it, and list packages and items. Each
 * kind is made by its own factory method and fills only the parts it uses.
 */
public class PackageOperationStatement extends AuthorizationStatement {

  /**
   * The type is fixed at construction and is not a child node; it decides both which parts are set
   * and how toString prints the statement.
   */
  public enum Type {
    CREATE, DELETE, DESC, DESC_ITEMS, INSTALL, UNINSTALL, ADD, REMOVE, ALLOW, DISALLOW, LIST, LIST_ITEMS
  }

  private final Type type;
  /**
   * Slot 0; set by every kind except DESC_ITEMS, LIST and the project-based LIST_ITEMS form.
   */
  private QualifiedName packageName;
  /**
   * Slot 1; set by DESC, INSTALL, UNINSTALL, ADD, LIST and the name-based LIST_ITEMS form, and
   * printed for any kind as a PRIVILEGEPROPERTIES list.
   */
  private SyntaxTreeNodeList<KeyValueProperty> properties;
  /**
   * Slot 2; the object that ADD and REMOVE work on.
   */
  private PrivilegeObject localObject;
  /**
   * Slot 3; the privileges given with ADD.
   */
  private SyntaxTreeNodeList<Privilege> grantedPrivileges;
  /**
   * Slot 4; the project named by ALLOW and DISALLOW.
   */
  private Identifier allowedProject;
  /**
   * Slots 5, 6 and 7 hold the label, the expiry and the privileges, which only ALLOW sets.
   */
  private BigintLiteral label;
  private BigintLiteral expire;
  private SyntaxTreeNodeList<Privilege> allowedPrivileges;
  /**
   * Slots 8 and 9 hold the project and the object used by DESC_ITEMS and the project-based
   * LIST_ITEMS form; LIST sets only the object.
   */
  private Identifier packageProject;
  private PrivilegeObject packagedObject;

  /**
   * Private, so instances come only from the factories and from clone; every part starts as null.
   */
  private PackageOperationStatement(ParseTreeInfo pt, Type type) {
    super(pt);
    this.type = type;
  }

  public static PackageOperationStatement create(ParseTreeInfo pt, QualifiedName packageName) {
    PackageOperationStatement s = new PackageOperationStatement(pt, Type.CREATE);
    s.setPackageName(packageName);
    return s;
  }

  public static PackageOperationStatement delete(ParseTreeInfo pt, QualifiedName packageName) {
    PackageOperationStatement s = new PackageOperationStatement(pt, Type.DELETE);
    s.setPackageName(packageName);
    return s;
  }

  public static PackageOperationStatement desc(ParseTreeInfo pt, QualifiedName packageName, SyntaxTreeNodeList<KeyValueProperty> properties) {
    PackageOperationStatement s = new PackageOperationStatement(pt, Type.DESC);
    s.setPackageName(packageName);
    s.setProperties(properties);
    return s;
  }

  public static PackageOperationStatement descItems(ParseTreeInfo pt, Identifier projectName, PrivilegeObject object) {
    PackageOperationStatement s = new PackageOperationStatement(pt, Type.DESC_ITEMS);
    s.setPackageProject(projectName);
    s.setPackagedObject(object);
    return s;
  }

  public static PackageOperationStatement install(ParseTreeInfo pt, QualifiedName packageName, SyntaxTreeNodeList<KeyValueProperty> properties) {
    PackageOperationStatement s = new PackageOperationStatement(pt, Type.INSTALL);
    s.setPackageName(packageName);
    s.setProperties(properties);
    return s;
  }

  public static PackageOperationStatement uninstall(ParseTreeInfo pt, QualifiedName packageName, SyntaxTreeNodeList<KeyValueProperty> properties) {
    PackageOperationStatement s = new PackageOperationStatement(pt, Type.UNINSTALL);
    s.setPackageName(packageName);
    s.setProperties(properties);
    return s;
  }

  /**
   * The object goes in slot 2 and the privileges in slot 3; the properties are printed only when
   * present.
   */
  public static PackageOperationStatement addItem(ParseTreeInfo pt, QualifiedName packageName, SyntaxTreeNodeList<Privilege> privileges, PrivilegeObject object, SyntaxTreeNodeList<KeyValueProperty> properties) {
    PackageOperationStatement s = new PackageOperationStatement(pt, Type.ADD);
    s.setPackageName(packageName);
    s.setGrantedPrivileges(privileges);
    s.setLocalObject(object);
    s.setProperties(properties);
    return s;
  }

  public static PackageOperationStatement removeItem(ParseTreeInfo pt, QualifiedName packageName, PrivilegeObject object) {
    PackageOperationStatement s = new PackageOperationStatement(pt, Type.REMOVE);
    s.setPackageName(packageName);
    s.setLocalObject(object);
    return s;
  }

  /**
   * label and expire may be null; toString prints each of them only when it is present.
   */
  public static PackageOperationStatement allow(ParseTreeInfo pt, QualifiedName packageName, Identifier projectName, SyntaxTreeNodeList<Privilege> privileges, BigintLiteral label, BigintLiteral expire) {
    PackageOperationStatement s = new PackageOperationStatement(pt, Type.ALLOW);
    s.setPackageName(packageName);
    s.setAllowedProject(projectName);
    s.setAllowedPrivileges(privileges);
    s.setLabel(label);
    s.setExpire(expire);
    return s;
  }

  /**
   * DISALLOW keeps only the package and the project, so its printed form has no WITH, LABEL or
   * EXPIRED parts.
   */
  public static PackageOperationStatement disallow(ParseTreeInfo pt, QualifiedName packageName, Identifier projectName) {
    PackageOperationStatement s = new PackageOperationStatement(pt, Type.DISALLOW);
    s.setPackageName(packageName);
    s.setAllowedProject(projectName);
    return s;
  }

  public static PackageOperationStatement list(ParseTreeInfo pt, PrivilegeObject object, SyntaxTreeNodeList<KeyValueProperty> properties) {
    PackageOperationStatement s = new PackageOperationStatement(pt, Type.LIST);
    s.setPackagedObject(object);
    s.setProperties(properties);
    return s;
  }

  /**
   * The name-based LIST_ITEMS form: the items of one named package, with optional properties.
   */
  public static PackageOperationStatement listItems(ParseTreeInfo pt, QualifiedName packageName, SyntaxTreeNodeList<KeyValueProperty> properties) {
    PackageOperationStatement s = new PackageOperationStatement(pt, Type.LIST_ITEMS);
    s.setPackageName(packageName);
    s.setProperties(properties);
    return s;
  }

  /**
   * The project-based LIST_ITEMS form, with no package name; it uses the same SHOW ITEMS printing
   * as the name-based form.
   */
  public static PackageOperationStatement listItems(ParseTreeInfo pt, Identifier projectName, PrivilegeObject object) {
    PackageOperationStatement s = new PackageOperationStatement(pt, Type.LIST_ITEMS);
    s.setPackageProject(projectName);
    s.setPackagedObject(object);
    return s;
  }

  public Type getType() {
    return type;
  }

  public QualifiedName getPackageName() {
    return packageName;
  }

  /**
   * Setters route through setChild, so a field is only ever assigned by replaceChild with its
   * fixed slot number.
   */
  void setPackageName(QualifiedName packageName) {
    setChild(0, packageName);
  }

  public SyntaxTreeNodeList<KeyValueProperty> getProperties() {
    return properties;
  }

  void setProperties(SyntaxTreeNodeList<KeyValueProperty> properties) {
    setChild(1, properties);
  }

  public PrivilegeObject getLocalObject() {
    return localObject;
  }

  void setLocalObject(PrivilegeObject localObject) {
    setChild(2, localObject);
  }

  public SyntaxTreeNodeList<Privilege> getGrantedPrivileges() {
    return grantedPrivileges;
  }

  void setGrantedPrivileges(SyntaxTreeNodeList<Privilege> grantedPrivileges) {
    setChild(3, grantedPrivileges);
  }

  public Identifier getAllowedProject() {
    return allowedProject;
  }

  void setAllowedProject(Identifier allowedProject) {
    setChild(4, allowedProject);
  }

  public BigintLiteral getLabel() {
    return label;
  }

  void setLabel(BigintLiteral label) {
    setChild(5, label);
  }

  public BigintLiteral getExpire() {
    return expire;
  }

  void setExpire(BigintLiteral expire) {
    setChild(6, expire);
  }

  public SyntaxTreeNodeList<Privilege> getAllowedPrivileges() {
    return allowedPrivileges;
  }

  void setAllowedPrivileges(SyntaxTreeNodeList<Privilege> allowedPrivileges) {
    setChild(7, allowedPrivileges);
  }

  public Identifier getPackageProject() {
    return packageProject;
  }

  void setPackageProject(Identifier packageProject) {
    setChild(8, packageProject);
  }

  public PrivilegeObject getPackagedObject() {
    return packagedObject;
  }

  void setPackagedObject(PrivilegeObject packagedObject) {
    setChild(9, packagedObject);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    // The slot numbers here must match the ones the setters pass; any other id goes to the
    // superclass.
    switch (id) {
      case 0:
        packageName = replaceChild(id, packageName, child);
        break;
      case 1:
        properties = replaceChild(id, properties, child);
        break;
      case 2:
        localObject = replaceChild(id, localObject, child);
        break;
      case 3:
        grantedPrivileges = replaceChild(id, grantedPrivileges, child);
        break;
      case 4:
        allowedProject = replaceChild(id, allowedProject, child);
        break;
      case 5:
        label = replaceChild(id, label, child);
        break;
      case 6:
        expire = replaceChild(id, expire, child);
        break;
      case 7:
        allowedPrivileges = replaceChild(id, allowedPrivileges, child);
        break;
      case 8:
        packageProject = replaceChild(id, packageProject, child);
        break;
      case 9:
        packagedObject = replaceChild(id, packagedObject, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  /**
   * A copy with each part cloned by the given visitor.
   */
  PackageOperationStatement clone(Clone c) {
    // The type is passed to the constructor because it is not a child. Every slot, unset ones
    // included, is then passed through c.clone and its own setter.
    PackageOperationStatement s = new PackageOperationStatement(pt, type);
    s.setPackageName(c.clone(packageName));
    s.setProperties(c.clone(properties));
    s.setLocalObject(c.clone(localObject));
    s.setGrantedPrivileges(c.clone(grantedPrivileges));
    s.setAllowedProject(c.clone(allowedProject));
    s.setLabel(c.clone(label));
    s.setExpire(c.clone(expire));
    s.setAllowedPrivileges(c.clone(allowedPrivileges));
    s.setPackageProject(c.clone(packageProject));
    s.setPackagedObject(c.clone(packagedObject));
    return s;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // The text follows the type: DELETE prints as DROP PACKAGE, and DESC_ITEMS and LIST_ITEMS both
    // fall to the default SHOW ITEMS branch. As a result, DESC_ITEMS prints as SHOW ITEMS ON TYPE,
    // the object, IN and the project.
    switch (type) {
      case CREATE:
        sb.append("CREATE PACKAGE ").append(packageName);
        break;
      case DELETE:
        sb.append("DROP PACKAGE ").append(packageName);
        break;
      case DESC:
        sb.append("DESC PACKAGE ").append(packageName);
        break;
      case INSTALL:
      case UNINSTALL:
        // INSTALL and UNINSTALL print their enum name, which is already the keyword.
        sb.append(type).append(" PACKAGE ").append(packageName);
        break;
      case ADD:
        sb.append("ADD ").append(localObject).append(" TO PACKAGE ").append(packageName);
        if (grantedPrivileges != null) {
          // Privilege lists are joined by list2Str with a comma and a space.
          sb.append(" WITH PRIVILEGES ").append(list2Str(grantedPrivileges, ", "));
        }
        break;
      case REMOVE:
        sb.append("REMOVE ").append(localObject).append(" FROM PACKAGE ").append(packageName);
        break;
      case ALLOW:
      case DISALLOW:
        // ALLOW and DISALLOW also print their enum name. For example, ALLOW with project p,
        // package n, two privileges and a label reads ALLOW PROJECT p TO INSTALL PACKAGE n, then
        // WITH and the privileges, then USING LABEL and the label; an expiry adds EXPIRED at the
        // end.
        sb.append(type).append(" PROJECT ").append(allowedProject).append(" TO INSTALL PACKAGE ")
            .append(packageName);
        if (allowedPrivileges != null) {
          sb.append(" WITH ").append(list2Str(allowedPrivileges, ", "));
        }
        if (label != null) sb.append(" USING LABEL ").append(label);
        if (expire != null) sb.append(" EXPIRED ").append(expire);
        break;
      case LIST:
        sb.append("SHOW PACKAGES");
        // LIST prints only its object here; its properties are added after the switch.
        if (packagedObject != null) sb.append(" WITH ").append(packagedObject);
        break;
      default:
        sb.append("SHOW ITEMS");
        if (packageName != null) sb.append(" FROM PACKAGE ").append(packageName);
        if (packagedObject != null) sb.append(" ON TYPE ").append(packagedObject);
        if (packageProject != null) sb.append(" IN ").append(packageProject);
    }
    // Properties are appended after the kind-specific text, for every kind that set them, just
    // before the closing semicolon.
    if (properties != null) {
      sb.append(" PRIVILEGEPROPERTIES (").append(list2Str(properties, ", ")).append(")");
    }
    return sb.append(";").toString();
  }

  @Override
  public Category getCategory() {
    // Every kind, including the list and describe forms, is reported as DDL.
    return Category.DDL;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
