/*
 * Renames a view in its local DDL meta file. It replaces the text between "create view" and the
 * first following "(" with a backquoted name in the same project.
 */
package com.aliyun.odps.sqltask.dependency.localrun.meta;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ViewProcessor {

    public static Logger logger = ConsoleLogger.createLogger();

    /**
     * 修改view的ddl meta data
     */
    public void renameViewMeta(String projectName, String viewName, String newViewName) throws IOException {
        String metaPath = LocalRunConfigs.getViewMetaPath(projectName, viewName);

        String content = new String(Files.readAllBytes(Paths.get(metaPath)));
        String keys = "create view";
        // The keyword is searched in lowercased text, but the index is applied to the original
        // text. If it is absent, sIdx is -1, the "(" search starts at index 0, and the check below
        // rejects the content.
        int sIdx = content.toLowerCase().indexOf(keys);
        int eIdx = content.indexOf('(', sIdx + 1);

        if(sIdx == -1 || eIdx == -1) {
            throw new IllegalArgumentException("Invalid ddl content for view: " + content);
        }

        String prefix = content.substring(0, sIdx + keys.length()).trim();
        String suffix = content.substring(eIdx).trim();
        String namePart = "`" + projectName + "`.`" + newViewName + "`";
        // "CREATE VIEW p.v (a) AS ..." renamed to w becomes "CREATE VIEW `p`.`w` (a) AS ...".
        // Whitespace at both cut points collapses to a single space.
        String newContent = prefix + " " + namePart + " " + suffix;

        try(PrintWriter writer = new PrintWriter(metaPath)) {
            writer.print(newContent);
        }
    }

}
