/*
 * Classifies IntelliJ PSI elements and files as ODPS development artifacts and validates the table
 * inputs of a run configuration. Java classes are found either by walking up from an element or by
 * scanning a file's top-level children, and the first rule that matches gives the DevType. Python
 * files are checked for unittest cases, an annotate-decorated UDF class, or PyODPS usage. The
 * table checks compare a requested column list and partition against either a project's table
 * catalog or a local warehouse directory. Most checks throw RuntimeConfigurationException with a
 * bundle message, while checkLocalWarehousePrepared instead returns an error string, or null when
 * the table is ready.
 */
package com.aliyun.odps.studio.intellij.development;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.local.common.ColumnOrConstant;
import com.aliyun.odps.local.common.TableMeta;
import com.aliyun.odps.local.common.WareHouse;
import com.aliyun.odps.local.common.utils.LocalRunUtils;
import com.aliyun.odps.local.common.utils.PartitionUtils;
import com.aliyun.odps.local.common.utils.SchemaUtils;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.development.DevType;
import com.aliyun.odps.studio.development.WarehouseUtil;
import com.aliyun.odps.studio.integration.base.entity.BaseSavedRecord;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.intellij.component.util.DataWorksIntegrationUtil;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.type.TypeInfo;
import com.intellij.execution.JavaExecutionUtil;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.ide.highlighter.JavaFileType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiClassUtil;
import com.jetbrains.python.psi.PyClass;
import com.jetbrains.python.psi.PyDecoratorList;
import com.jetbrains.python.psi.PyFile;
import com.jetbrains.python.psi.PyFromImportStatement;
import com.jetbrains.python.psi.PyImportStatementBase;
import com.jetbrains.python.testing.PythonTestConfigurationsModel;
import com.jetbrains.python.testing.PythonUnitTestUtil;
import com.jetbrains.python.testing.TestRunnerService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OdpsDevUtil {
    /**
     * Walks from the element up through its parents, so a caret inside a method body still finds
     * the enclosing class. The innermost matching class wins: a nested class that extends UDF is
     * returned before its outer class is tested. Returns null for null input or when no ancestor
     * matches.
     */
    @Nullable
    public static Pair<PsiClass, DevType> findOdpsJavaClass(PsiElement element) {
        while (element != null) {
            Pair<PsiClass, DevType> pair = getOdpsJavaClass(element);
            if (pair != null) {
                return pair;
            }
            element = element.getParent();
        }
        return null;
    }

    /**
     * Only the file's direct children are tested, so only top-level classes are classified here
     * and nested classes are never examined. Returns null for a null or non-Java file, or when PSI
     * cannot resolve the file.
     */
    public static Pair<PsiClass, DevType> getOdpsJavaClass(Project project, VirtualFile virtualFile) {
        if (virtualFile == null || !(virtualFile.getFileType() instanceof JavaFileType)) {
            return null;
        }
        PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
        if (psiFile != null) {
            PsiElement[] psiElements = psiFile.getChildren();
            for (PsiElement psiElement : psiElements) {
                Pair<PsiClass, DevType> pair = getOdpsJavaClass(psiElement);
                if (pair != null) {
                    return pair;
                }
            }
        }
        return null;
    }

    /**
     * The order of tests decides the result. The three inheritance tests run before the
     * import-based MR and graph tests, so a class that extends UDF and also imports the mapred
     * package is reported as UDF. Elements that are not classes yield null.
     */
    private static Pair<PsiClass, DevType> getOdpsJavaClass(PsiElement element) {
        if (element instanceof PsiClass) {
            PsiClass aClass = (PsiClass)element;
            if (isOdpsUDFClass(aClass, element.getManager())) {
                return new Pair<>(aClass, DevType.UDF);
            } else if (isUnstructuredClass(aClass, element.getManager())) {
                return new Pair<>(aClass, DevType.UNSTRUCTURED);
            } else if (isOdpsUDJClass(aClass, element.getManager())) {
                return new Pair<>(aClass, DevType.UDJ);
            } else if (isOdpsDriverClass(aClass)) {
                return new Pair<>(aClass, DevType.MR);
            } else if (isOdpsGraphClass(aClass)) {
                return new Pair<>(aClass, DevType.GRAPH);
            }
        }
        return null;
    }

    /**
     * The class must first pass isRunnableClass; after that, extending any one of the four base
     * types is enough.
     */
    private static boolean isOdpsUDFClass(PsiClass aClass, PsiManager manager) {
        if (!PsiClassUtil.isRunnableClass(aClass, true)) {
            //非抽象类型的
            return false;
        }
        // Base types are resolved in the module scope with its libraries, so SDK jars on the
        // module classpath are found. When the class belongs to no module, the search falls back
        // to the project scope, which may not see those jars.
        Module module = JavaExecutionUtil.findModule(aClass);
        GlobalSearchScope scope = module != null ? GlobalSearchScope.moduleWithLibrariesScope(module)
            : GlobalSearchScope.projectScope(manager.getProject());
        JavaPsiFacade facade = JavaPsiFacade.getInstance(manager.getProject());
        return isInherit(facade, scope, aClass, "com.aliyun.odps.udf.UDF") ||
            isInherit(facade, scope, aClass, "com.aliyun.odps.udf.UDTF") ||
            isInherit(facade, scope, aClass, "com.aliyun.odps.udf.UDAF") ||
            isInherit(facade, scope, aClass, "com.aliyun.odps.udf.Aggregator");
    }

    /**
     * Uses the same gate and scope resolution as the UDF test, but with a single base type.
     */
    private static boolean isOdpsUDJClass(PsiClass aClass, PsiManager manager) {
        if (!PsiClassUtil.isRunnableClass(aClass, true)) {
            //非抽象类型的
            return false;
        }
        Module module = JavaExecutionUtil.findModule(aClass);
        GlobalSearchScope scope = module != null ? GlobalSearchScope.moduleWithLibrariesScope(module)
            : GlobalSearchScope.projectScope(manager.getProject());
        JavaPsiFacade facade = JavaPsiFacade.getInstance(manager.getProject());
        return isInherit(facade, scope, aClass, "com.aliyun.odps.udf.UDJ");
    }

    /**
     * MR drivers are recognised by imports, not by inheritance. Any import whose qualified name
     * starts with the mapred package prefix is enough, whether or not the class uses it.
     */
    private static boolean isOdpsDriverClass(PsiClass aClass) {
        if (!PsiClassUtil.isRunnableClass(aClass, true)) {
            //非抽象类型的
            return false;
        }
        // Only a top-level class has the Java file as its parent, so inner classes always return
        // false here.
        if (aClass.getParent() != null && aClass.getParent() instanceof PsiJavaFile) {
            PsiImportList psiImportList = ((PsiJavaFile)aClass.getParent()).getImportList();
            if (psiImportList != null && psiImportList.getImportStatements() != null) {
                for (PsiImportStatement statement : psiImportList.getImportStatements()) {
                    String importClass = statement.getQualifiedName();
                    if (importClass != null && importClass.startsWith("com.aliyun.odps.mapred")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same import-prefix test as the MR check, using the graph package prefix. Because
     * isOdpsGraphClass runs after isOdpsDriverClass, a file importing both packages is reported as
     * MR.
     */
    private static boolean isOdpsGraphClass(PsiClass aClass) {
        if (!PsiClassUtil.isRunnableClass(aClass, true)) {
            //非抽象类型的
            return false;
        }
        if (aClass.getParent() != null && aClass.getParent() instanceof PsiJavaFile) {
            PsiImportList psiImportList = ((PsiJavaFile)aClass.getParent()).getImportList();
            if (psiImportList != null && psiImportList.getImportStatements() != null) {
                for (PsiImportStatement statement : psiImportList.getImportStatements()) {
                    String importClass = statement.getQualifiedName();
                    if (importClass != null && importClass.startsWith("com.aliyun.odps.graph")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Unstructured-data classes are those extending the storage handler, extractor or outputer
     * base types, tested in the same module-or-project scope as the UDF test.
     */
    private static boolean isUnstructuredClass(PsiClass aClass, PsiManager manager) {
        if (!PsiClassUtil.isRunnableClass(aClass, true)) {
            //非抽象类型的
            return false;
        }
        Module module = JavaExecutionUtil.findModule(aClass);
        GlobalSearchScope scope = module != null ? GlobalSearchScope.moduleWithLibrariesScope(module)
            : GlobalSearchScope.projectScope(manager.getProject());
        JavaPsiFacade facade = JavaPsiFacade.getInstance(manager.getProject());
        return isInherit(facade, scope, aClass, "com.aliyun.odps.udf.OdpsStorageHandler") ||
            isInherit(facade, scope, aClass, "com.aliyun.odps.udf.Extractor") ||
            isInherit(facade, scope, aClass, "com.aliyun.odps.udf.Outputer");
    }

    /**
     * When the base type cannot be found in the scope, findClass gives null and the test is false
     * rather than failing. With deep set to true, indirect ancestors count too: A extends B
     * extends UDF matches.
     */
    private static boolean isInherit(JavaPsiFacade facade, GlobalSearchScope scope, PsiClass aClass, String parentClass) {
        PsiClass udfClass = facade.findClass(parentClass, scope);
        if (udfClass != null && aClass.isInheritor(udfClass, true)) {
            return true;
        }
        return false;
    }


    /**
     * Returns true only when all of these hold: the file is Python, it belongs to a module, that
     * module's configured test runner is Python unittest, and at least one top-level class is a
     * unittest TestCase. Under any other runner the result is false.
     */
    public static boolean isRunnableScript(PsiFile script) {
        if (script == null || !(script instanceof PyFile)) {
            return false;
        }
        PyFile pyFile = (PyFile)script;

        Module module = ModuleUtilCore.findModuleForPsiElement(script);
        if (module != null) {
            if (TestRunnerService.getInstance(module).getProjectConfiguration().equals(
                PythonTestConfigurationsModel.PYTHONS_UNITTEST_NAME)) {
                for (PyClass pyClass : pyFile.getTopLevelClasses()) {
                    if (PythonUnitTestUtil.isUnitTestCaseClass(pyClass)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Requires the annotate import first, then returns module.Class for the first top-level class
     * that carries an "annotate" decorator. For example, my_udf.py with a decorated class Plus
     * gives "my_udf.Plus". Returns null when the file is not Python, lacks the import, or has no
     * decorated class.
     */
    public static String getPythonUdfMainClass(PsiFile script) {
        if (script == null || !(script instanceof PyFile)) {
            return null;
        }
        PyFile pyFile = (PyFile)script;
        if (!importUdfAnnotate(pyFile)) {
            return null;
        }

        for (PyClass pyClass : pyFile.getTopLevelClasses()) {
            PyDecoratorList decoratorList = pyClass.getDecoratorList();
            if (decoratorList != null) {
                if (decoratorList.findDecorator("annotate") != null) {
                    // file name without the ".py" extension
                    String file = pyFile.getName().substring(0, pyFile.getName().length() - 3);
                    return file + "." + pyClass.getName();
                }
            }
        }
        return null;
    }

    /**
     * Matches the exact fully qualified name, so a from-import of annotate from odps.udf counts,
     * while importing only the odps.udf module does not.
     */
    public static boolean importUdfAnnotate(PsiFile script) {
        if (script == null || !(script instanceof PyFile)) {
            return false;
        }
        PyFile pyFile = (PyFile)script;

        PyImportStatementBase[] importStatementBases = pyFile.getImportBlock();

        for (PyImportStatementBase importStatementBase : importStatementBases) {
            for (String importClass : importStatementBase.getFullyQualifiedObjectNames()) {
                if ("odps.udf.annotate".equals(importClass)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A saved integration checkpoint marked with node type PYODPS decides the result immediately.
     * Otherwise the method scans only from-imports for odps.inter.enter or odps.ODPS, ignoring
     * case, so a plain "import odps" statement is not recognised.
     */
    public static boolean isPyOdpsClass(Project project, VirtualFile virtualFile) {
        BaseSavedRecord bsr = DataWorksIntegrationUtil
            .readCheckPoint(virtualFile, DataWorksIntegrationUtil.BASE_CHECK_POINT);
        if (bsr != null && NodeType.PYODPS.equals(bsr.getNodeType())) {
            return true;
        }
        PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
        if (psiFile != null && psiFile instanceof PyFile) {
            PyFile pyFile = (PyFile)psiFile;
            for (PyFromImportStatement statement : pyFile.getFromImports()) {
                for (String importClass : statement.getFullyQualifiedObjectNames()) {
                    if ("odps.inter.enter".equalsIgnoreCase(importClass) || "odps.ODPS".equalsIgnoreCase(importClass)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The checks run in this order, and the first failure throws: the table exists, it is neither
     * a view nor external, it has a schema with columns, the column string is non-blank and splits
     * into at least one entry, every named column exists, and a partition is given when the table
     * has partition columns. Only non-blankness of the partition is checked, not its keys or
     * values.
     */
    public static void checkRunConfiguration(StudioOdpsProject odpsProject, String tableName, String tableColumns, String tablePartition)
        throws RuntimeConfigurationException {
        Table table = odpsProject.getTables().get(tableName);
        if (table == null) {
            throw new RuntimeConfigurationException(StudioBundle.msg("table.validate.notExist", tableName));
        } else if(table.isVirtualView() || table.isExternal()) {
            throw new RuntimeConfigurationException(StudioBundle.msg("table.validate.onlyTable"));
        } else {
            if (table.getSchema() == null) {
                throw new RuntimeConfigurationException(StudioBundle.msg("table.validate.schema"));
            }

            List<Column> columnList = table.getSchema().getColumns();
            if (columnList == null || columnList.isEmpty()) {
                throw new RuntimeConfigurationException(StudioBundle.msg("table.validate.schema"));
            }

            if (StringUtil.isBlank(tableColumns)) {
                throw new RuntimeConfigurationException(StudioBundle.msg("table.validate.columnEmpty"));
            }
            String[] columnArr = SchemaUtils.splitColumn(tableColumns);
            if (columnArr == null || columnArr.length == 0) {
                throw new RuntimeConfigurationException(StudioBundle.msg("table.validate.columnEmpty"));
            }

            // Names are matched with a HashSet, so the comparison is exact and case-sensitive
            // against the schema's column names.
            Set<String> columnNames = new HashSet<>(columnList.size());
            for (Column column : columnList) {
                columnNames.add(column.getName());
            }
            checkColumnExist(columnArr, columnNames);

            //检查 Table Partitions
            if (CollectionsUtil.isNotEmpty(table.getSchema().getPartitionColumns()) &&
                StringUtil.isBlank(tablePartition)) {
                throw new RuntimeConfigurationException(StudioBundle.msg("table.validate.partition"));
            }
        }
    }

    /**
     * If the project or table directory is missing, the method returns without error, so a table
     * not present locally passes. It only reports "not exist" when the table directory exists but
     * its meta cannot be read. The column and partition checks then mirror checkRunConfiguration,
     * using the names taken from the table meta.
     */
    public static void checkWarehouseRunConfiguration(WareHouse warehouse, String projectName, String tableName,
                                                      String tableColumns, String tablePartition)
        throws RuntimeConfigurationException {
        File projectFile = warehouse.getProjectDir(projectName);
        if (projectFile == null || !projectFile.exists()) {
            return;
        }
        File tableFile = warehouse.getTableDir(projectName, tableName);
        if (tableFile == null || !tableFile.exists()) {
            return;
        }
        TableMeta tableMeta = warehouse.getTableMeta(projectName, tableName);
        if (tableMeta == null) {
            throw new RuntimeConfigurationException(StudioBundle.msg("table.validate.notExist", tableName));
        }
        if (StringUtil.isBlank(tableColumns)) {
            throw new RuntimeConfigurationException(StudioBundle.msg("table.validate.columnEmpty"));
        }

        //检查 Table Columns
        String[] columnArr = SchemaUtils.splitColumn(tableColumns);
        if (columnArr == null || columnArr.length == 0) {
            throw new RuntimeConfigurationException(StudioBundle.msg("table.validate.columnEmpty"));
        }
        Set<String> columns = WarehouseUtil.getColumns(tableMeta.getCols());
        checkColumnExist(columnArr, columns);
        //检查 Table Partitions
        columns = WarehouseUtil.getColumns(tableMeta.getPartitions());
        if (CollectionsUtil.isNotEmpty(columns) &&
            StringUtil.isBlank(tablePartition)) {
            throw new RuntimeConfigurationException(StudioBundle.msg("table.validate.partition"));
        }
    }

    /**
     * Entries parsed as constants are skipped, and the first named column not found in the set
     * throws. Parse errors from SchemaUtils arrive as IllegalArgumentException and are rethrown as
     * RuntimeConfigurationException with the same message, so callers handle a single exception
     * type.
     */
    private static void checkColumnExist(String[] columnArr, Set<String> columns) throws RuntimeConfigurationException {
        try {
            List<ColumnOrConstant> columnOrConstants = SchemaUtils.parseColumnConstant(columnArr, null);
            for (ColumnOrConstant columnOrConstant : columnOrConstants) {
                if (columnOrConstant.isConstant()) {
                    continue;
                }
                if (!columns.contains(columnOrConstant.getColName())) {
                    throw new RuntimeConfigurationException(
                        StudioBundle.msg("table.validate.columnNotExist", columnOrConstant.getColName()));
                }
            }
        } catch (IllegalArgumentException e) {
            throw new RuntimeConfigurationException(e.getMessage());
        }
    }

    //验证 switch of resolve 配置项是否合法
    public static void checkResolve(String info) throws IllegalArgumentException {
        // The expected format is argument types, then "->", then return types.
        if (StringUtil.isBlank(info)) {
            throw new IllegalArgumentException("must not be empty string");
        }

        int pos = info.indexOf("->");
        String args = "";
        // When pos is 0, the argument part is empty and args stays "", so "->string" passes as
        // long as the return part parses to something. A missing arrow is rejected.
        if (pos > 0) {
            args = info.substring(0, pos);
        } else if (pos < 0) {
            throw new IllegalArgumentException("'->' flag not exists");
        }

        //Make Sure Only One ->
        int tPos = info.indexOf("->", pos + 2);
        if (tPos >= 0) {
            throw new IllegalArgumentException("contains not exactly one '->' flag");
        }

        // The argument part is parsed only for validation; the returned list is not kept.
        SchemaUtils.parseResolveTypeInfo(args);

        String rtypes = info.substring(pos + 2);
        List<TypeInfo> rtTypeInfos = SchemaUtils.parseResolveTypeInfo(rtypes);

        // At least one output type is required, so "string->" is rejected here.
        if (rtTypeInfos.isEmpty()) {
            throw new IllegalArgumentException("no output types '" + args + "'");
        }
    }

    /**
     * Strips every single quote, then splits on commas. For example, "pt='a',region='b'" becomes
     * ["pt=a", "region=b"]. The partition must not be null.
     */
    public static String[] getPartitions(String partition) {
        return removeQuota(partition).split(",");
    }

    /**
     * Removes single quotes anywhere in the string, including inside values; double quotes are
     * left alone.
     */
    public static String removeQuota(String partition) {
        return partition.replaceAll("'", "");
    }

    /**
     * Returns a readable error message, or null once the table directory, its "__schema__" file
     * and at least one data file are present. Data files are chosen by case. For a non-partitioned
     * table, only files under the table directory are used, and giving a partition is an error.
     * For a partitioned table with no partition given, all data files are collected. For a
     * partitioned table with a partition given, the files of every partition that the spec matches
     * are combined.
     */
    public static String checkLocalWarehousePrepared(String warehouseDir, String projectName,
                                                     String tableName, String partition) {
        WareHouse wh = WareHouse.getInstance(warehouseDir);
        File tableDir = wh.getTableDir(projectName, tableName);
        // check table directory is exists in local warehouse
        if (!(tableDir.exists() && tableDir.isDirectory())) {
            return "Table directory not exists in local warehouse.";
        }
        // check schema file is exists in local warehouse
        File schemaFile = new File(tableDir, "__schema__");
        if (!schemaFile.exists() || schemaFile.isDirectory()) {
            return "Table schema file not exists in local warehouse.";
        }
        // check data is exist in local warehouse
        TableMeta tableMeta = SchemaUtils.readSchema(tableDir);
        boolean isPartitionTable = false;
        if (tableMeta.getPartitions() != null && tableMeta.getPartitions().length > 0) {
            isPartitionTable = true;
        }
        List<File> dataFiles = new ArrayList<>();
        PartitionSpec partitionSpec = null;
        // A blank partition leaves partitionSpec null, which the branches below treat as "all
        // partitions".
        if (StringUtil.isNotBlank(partition)) {
            String[] partitions = OdpsDevUtil.getPartitions(partition);
            partitionSpec = PartitionUtils.convert(partitions);
        }
        if (!isPartitionTable) {
            if (partitionSpec != null && !partitionSpec.isEmpty()) {
                return "Table " + projectName + "." + tableName + " is not a partition table.";
            }
            dataFiles = LocalRunUtils.listDataFiles(tableDir);
        } else if (partitionSpec == null) {
            LocalRunUtils.listAllDataFiles(tableDir, dataFiles);
        } else {
            // Uses the warehouse instance opened for warehouseDir above.
            Map<PartitionSpec, File> partitionToPathMap = wh.getPartitionToPathMap(projectName, tableName);
            // Several stored partitions can match one spec, for example a spec with fewer keys
            // than the table, so their files are combined.
            for (PartitionSpec parts : partitionToPathMap.keySet()) {
                if (PartitionUtils.match(partitionSpec, parts)) {
                    dataFiles.addAll(LocalRunUtils.listDataFiles(partitionToPathMap.get(parts)));
                }
            }
        }
        // "No data" and "no partition matched" end up in the same empty list and produce the same
        // message.
        if (dataFiles.isEmpty()) {
            return "Table data not exists in local warehouse.";
        }
        return null;
    }

}
