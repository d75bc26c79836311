/*
 * Contract for an operation that renders its own Java source from a template and says where it is
 * saved.
 */
package com.aliyun.odps.sqltask.localrun.codegen;

import java.util.Set;

public interface ICodeGenerator {

  String getPackageName();

  String getCodeTemplatePath();

  String getClassName();

  String getGeneratedCodePath();

  Set<String> getClassesToImport();

  String generateCode();

}
