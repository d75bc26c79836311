/*
 * Registers a function either on a remote project through the Odps client or locally, by writing a
 * DDL file under the local-run function path. Both take the main class, the function name and the
 * names of the resources the function uses.
 */
package com.aliyun.odps.studio.development;

import com.aliyun.odps.Function;
import com.aliyun.odps.NoSuchObjectException;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.studio.project.odps.local.LocalRunProjectUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class FunctionCommand {
    public static void addFunction(Odps odps,
                                   String mainClass, String functionName, List<String> useList, boolean isUpdate) throws OdpsException {
        Function function = new Function();
        function.setName(functionName);
        function.setClassPath(mainClass);
        // Copies the resource names into a new list before handing them to the function.
        List<String> resources = new ArrayList<>();
        resources.addAll(useList);
        function.setResources(resources);

        // In update mode an existing function is updated; if it does not exist, the
        // NoSuchObjectException is swallowed and the function is created instead. Without update
        // mode, create is called directly.
        if (isUpdate) {
            try {
                odps.functions().update(function);
                return;
            } catch (NoSuchObjectException ex) {
                // not exist, ignore
            }
        }

        odps.functions().create(function);
    }

    public static void addLocalFunction(String project, String mainClass, String functionName, List<String> useList,
                                        boolean isUpdate) throws OdpsException {
        String resourceRootPath = LocalRunConfigs.getFunctionPath(project);
        // One file per function: <function path>/<name>.ddl, so the name my_udf gives my_udf.ddl.
        File ddlFile = new File(Paths.get(resourceRootPath, functionName + ".ddl").toString());
        if(!ddlFile.getParentFile().exists()){
            ddlFile.getParentFile().mkdirs();
        }
        // An existing file is emptied in update mode and rejected otherwise. A write failure while
        // emptying is only printed, and the DDL is still written.
        if(ddlFile.exists()){
            if(isUpdate){
                try (FileWriter fileWriter = new FileWriter(ddlFile)){
                    fileWriter.write("");
                    fileWriter.flush();
                }
                catch (IOException io){
                    io.printStackTrace();
                }
            }
            else{
                throw new OdpsException("The function has already existed -" + functionName);
            }
        }
        LocalRunProjectUtil.writeFunctionDdlFile(project, mainClass, functionName, useList, ddlFile);
    }
}
