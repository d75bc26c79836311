/*
 * Builds the Java source for a multi-way merge join by filling in a template. generateCode reads
 * the template file named by getCodeTemplatePath and replaces three placeholders: the import list,
 * the class name and the package name. The class name is the id of the inherited mergeJoin.
 * getGeneratedCodePath places the output under the code-gen directory configured for the instance
 * id in settings. The import set is filled once in the constructor, and getClassesToImport returns
 * that same mutable set, so anything added to it shows up in code generated later.
 */
package com.aliyun.odps.sqltask.localrun.codegen.operation.join;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenDriver;
import com.aliyun.odps.sqltask.localrun.codegen.CodeGenUtils;
import com.aliyun.odps.sqltask.localrun.codegen.ICodeGenerator;
import com.aliyun.odps.sqltask.localrun.operation.join.MultiWayMergeJoin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CodeGenMultiWayMergeJoin extends MultiWayMergeJoin implements ICodeGenerator {
    /**
     * Holds fully qualified class names or wildcard packages that generateImportStatements turns
     * into import lines; as a HashSet it drops duplicates and keeps no insertion order.
     */
    private Set<String> classesToImport = new HashSet<>();

    public CodeGenMultiWayMergeJoin(Map<String, Object> settings) {
        super(settings);
        classesToImport.add("alsario.odps.pot.Pot");
        classesToImport.add("java.util.*");
        classesToImport.add("com.aliyun.odps.sqltask.dependency.localrun.model.*");
        classesToImport.add("com.aliyun.odps.sqltask.localrun.operation.join.MultiWayMergeJoin");
    }

    @Override
    public String getPackageName() {
        return CodeGenUtils.DEFAULT_PACKAGE;
    }

    @Override
    public String getCodeTemplatePath() {
        return CodeGenDriver.templatePath("/code-templates/join/CodeGenMultiWayMergeJoin.tpl");
    }

    @Override
    public String getClassName() {
        return mergeJoin.getId();
    }

    @Override
    public String getGeneratedCodePath() {
        // settings must map "instance.id" to a String, or this cast throws.
        String instanceId = (String) settings.get("instance.id");
        String codeBasePath = new LocalRunConfigs(instanceId).getCodeGenPath();
        return CodeGenUtils.getGeneratedCodePath(codeBasePath, this);
    }

    @Override
    public Set<String> getClassesToImport() {
        return classesToImport;
    }

    @Override
    public String generateCode() {
        String code = null;
        try {
            code = new String(Files.readAllBytes(Paths.get(this.getCodeTemplatePath())));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // String.replace is literal rather than regex-based and replaces every occurrence of each
        // placeholder.
        code = code.replace("[###import statements###]", CodeGenUtils.generateImportStatements(getClassesToImport()));
        code = code.replace("[###class name###]", getClassName());
        code = code.replace("[###package name###]", getPackageName());
        return code;
    }
}
