/*
 * Maps each node kind to a numeric type id, a file extension and an icon, and sorts the kinds into
 * the resource, function and node groups. The service uses getNodePath to build request paths and
 * sends getId as the file type.
 */
package com.aliyun.odps.studio.integration.base.entity;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.model.Nullable;

import javax.swing.Icon;

public enum NodeType {

    ODPSQL(10L, "osql", StudioManager.icons().SQL_FILE()),
    PYODPS(221L, "py", StudioManager.icons().PYODPS_FILE()),
    ODPSSCRIPT(24L, "osql", StudioManager.icons().SQL_FILE()),
    SHELL(6L, "sh", StudioManager.icons().RESOURCE_FILE()),
    PYTHON(12L, "py", StudioManager.icons().RESOURCE_PYTHON()),
    JAR(13L, "jar", StudioManager.icons().RESOURCE_JAR()),
    ARCHIVE(14L, "", StudioManager.icons().RESOURCE_ARCHIVE()),
    FILE(15L, "", StudioManager.icons().RESOURCE_FILE()),
    FUNCTION(17L, "", StudioManager.icons().FUNCTION());

    Long id;
    String fileExtension;
    Icon icon;

    NodeType(Long id, String fileExtension, Icon icon) {
        this.id = id;
        this.fileExtension = fileExtension;
        this.icon = icon;
    }

    public Long getId() {
        return id;
    }

    public String getExtension() {
        return fileExtension;
    }

    public Icon getIcon() {
        return icon;
    }

    /**
     * Scans the constants in order. All ids are distinct, so at most one matches. An unknown id or
     * a null argument returns null.
     */
    public static NodeType getNodeTypeById(Long nodeTypeId) {
        for (NodeType nodeType : NodeType.values()) {
            if (nodeType.getId().equals(nodeTypeId)) {
                return nodeType;
            }
        }
        return null;
    }

    /**
     * equals is called on the constants, so a null argument raises no exception and falls through
     * to "node". Every kind not listed here, such as SHELL or ODPSQL, does the same.
     */
    public static String getNodePath(@Nullable NodeType nodeType) {
        if (PYTHON.equals(nodeType) || JAR.equals(nodeType)
            || ARCHIVE.equals(nodeType) || FILE.equals(nodeType)) {
            return "resource";
        } else if (FUNCTION.equals(nodeType)) {
            return "function";
        }
        return "node";
    }

    /**
     * True for ODPSQL, PYODPS, ODPSSCRIPT and SHELL, the kinds that getNodePath puts under "node".
     */
    public boolean isDevNode() {
        return "node".equalsIgnoreCase(NodeType.getNodePath(this));
    }

    public boolean isFunction() {
        return NodeType.FUNCTION == this;
    }

    public boolean isResource() {
        return "resource".equalsIgnoreCase(NodeType.getNodePath(this));
    }

}
