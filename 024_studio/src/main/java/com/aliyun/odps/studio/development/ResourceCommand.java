package com.aliyun.odps.studio.development;

import com.aliyun.odps.NoSuchObjectException;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Resource;
import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.project.odps.local.LocalRunProjectUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Adds a local file as a resource, to the service or to the local-run project; the type follows
 * the file's extension.
 */
public class ResourceCommand {
    public enum Type {
        JAR, PY, ARCHIVE, FILE
    }

    /**
     * Whole suffixes are matched, so a plain .gz file is FILE and only .tar.gz counts as an
     * archive.
     */
    private static final String[] ARCHIVE_SUFFIXES = {".zip", ".tgz", ".tar.gz", ".tar"};

    /**
     * JAR for .jar, PY for .py, ARCHIVE for .zip, .tgz, .tar.gz and .tar, FILE for other names;
     * null for a blank path.
     */
    public static Type getResourceType(String filePath) {
        if (filePath == null || filePath.trim().isEmpty()) {
            return null;
        }
        // Only the last path element is looked at, lower-cased with the root locale so ".JAR"
        // matches whatever the default locale.
        String name = new File(filePath).getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".jar")) {
            return Type.JAR;
        }
        if (name.endsWith(".py")) {
            return Type.PY;
        }
        for (String suffix : ARCHIVE_SUFFIXES) {
            if (name.endsWith(suffix)) {
                return Type.ARCHIVE;
            }
        }
        return Type.FILE;
    }

    /**
     * The DataWorks node type of the file's resource type.
     */
    public static NodeType getBaseNodeType(String filePath) {
        Type type = getResourceType(filePath);
        // A blank path gives FILE here rather than null.
        if (type == null) {
            return NodeType.FILE;
        }
        switch (type) {
            case JAR:
                return NodeType.JAR;
            case PY:
                return NodeType.PYTHON;
            case ARCHIVE:
                return NodeType.ARCHIVE;
            default:
                return NodeType.FILE;
        }
    }

    /**
     * Uploads the file as resource name to the default project. With isUpdate, replaces an existing
     * resource and creates only when there is none; without it, always creates.
     */
    public static void addResource(Odps odps, String filePath, String name, boolean isUpdate)
        throws OdpsException, IOException {
        // filePath must not be blank, or there is no type to map; valueOf needs a Resource.Type
        // constant with the same name.
        Resource resource = new Resource(Resource.Type.valueOf(getResourceType(filePath).name())) {
        };
        resource.setName(name);
        String project = odps.getDefaultProject();
        if (isUpdate) {
            // Each attempt opens its own stream, because the update's stream is closed when its
            // try block ends.
            try (InputStream in = new FileInputStream(filePath)) {
                odps.resources().update(project, resource, in);
                return;
            } catch (NoSuchObjectException ex) {
                // not exist, create it below
            }
        }
        try (InputStream in = new FileInputStream(filePath)) {
            odps.resources().create(project, resource, in);
        }
    }

    /**
     * Copies the file to TYPE/name under the project's local resource path and writes its ddl file
     * name.ddl beside. An existing resource is an error unless isUpdate.
     */
    public static void addLocalResource(String project, String filePath, String name, boolean isUpdate)
        throws OdpsException, IOException {
        // filePath must not be blank here either: the type names the data folder.
        Type type = getResourceType(filePath);
        String resourceRootPath = LocalRunConfigs.getResourcePath(project);
        File ddlFile = Paths.get(resourceRootPath, name + ".ddl").toFile();
        // The .ddl file alone marks the resource as present; the data file is not checked.
        if (ddlFile.exists() && !isUpdate) {
            throw new OdpsException("The resource has already existed -" + name);
        }
        File dataFile = Paths.get(resourceRootPath, type.name(), name).toFile();
        // Creates the TYPE folder on first use; a folder that can't be made shows up as Files.copy
        // failing.
        dataFile.getParentFile().mkdirs();
        // The data is copied before the ddl is written, so a failed copy leaves no new ddl behind.
        Files.copy(Paths.get(filePath), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        LocalRunProjectUtil.writeResourceDdlFile(type, name, ddlFile);
    }
}
