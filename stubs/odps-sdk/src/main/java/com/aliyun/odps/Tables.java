/* Stand-in for the service SDK's table collection of a project, kept in the local warehouse. */
package com.aliyun.odps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Tables implements Iterable<Table> {

  private final Odps odps;

  Tables(Odps odps) {
    this.odps = odps;
  }

  public Table get(String tableName) {
    return get(odps.getDefaultProject(), tableName);
  }

  public Table get(String projectName, String tableName) {
    return new Table(odps, projectName, tableName);
  }

  public boolean exists(String tableName) throws OdpsException {
    return exists(odps.getDefaultProject(), tableName);
  }

  public boolean exists(String projectName, String tableName) throws OdpsException {
    return Warehouse.tableExists(projectName, tableName);
  }

  public void create(String tableName, TableSchema schema) throws OdpsException {
    create(odps.getDefaultProject(), tableName, schema);
  }

  public void create(String projectName, String tableName, TableSchema schema)
      throws OdpsException {
    create(projectName, tableName, schema, false);
  }

  public void create(String projectName, String tableName, TableSchema schema,
                     boolean ifNotExists) throws OdpsException {
    create(projectName, tableName, schema, null, ifNotExists);
  }

  public void create(String projectName, String tableName, TableSchema schema, String comment,
                     boolean ifNotExists) throws OdpsException {
    Warehouse.createTable(projectName, tableName, schema, comment, ifNotExists);
  }

  public void delete(String tableName) throws OdpsException {
    delete(odps.getDefaultProject(), tableName, false);
  }

  public void delete(String projectName, String tableName) throws OdpsException {
    delete(projectName, tableName, false);
  }

  public void delete(String projectName, String tableName, boolean ifExists)
      throws OdpsException {
    Warehouse.dropTable(projectName, tableName, ifExists);
  }

  public Iterator<Table> iterator() {
    return iterator(odps.getDefaultProject());
  }

  public Iterator<Table> iterator(String projectName) {
    List<Table> list = new ArrayList<>();
    try {
      for (String name : Warehouse.listTables(projectName)) {
        list.add(get(projectName, name));
      }
    } catch (OdpsException e) {
      throw new ReloadException(e);
    }
    return list.iterator();
  }

  /** The project's tables whose name starts with the filter's name (case-insensitive). */
  public Iterator<Table> iterator(String projectName, TableFilter filter) {
    List<Table> list = new ArrayList<>();
    Iterator<Table> all = iterator(projectName);
    while (all.hasNext()) {
      Table t = all.next();
      if (filter == null || filter.getName() == null
          || t.getName().toLowerCase().startsWith(filter.getName().toLowerCase())) {
        list.add(t);
      }
    }
    return list.iterator();
  }
}
