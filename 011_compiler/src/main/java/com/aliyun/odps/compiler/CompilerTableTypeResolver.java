/*
 * Puts a writable table map with tombstones on top of another table resolver. resolve checks the
 * local map first, then the tombstones (a removed name resolves to null), then the wrapped
 * resolver, and caches any hit from it. putIfAbsent clears a tombstone and stores the new info;
 * otherwise an entry already held locally or by the wrapped resolver wins and is returned. remove
 * drops the local entry and tombstones the name, asking the wrapped resolver for the info when it
 * was not held locally.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerContext;

public class CompilerTableTypeResolver extends SimpleTableTypeResolver {

    private final TableTypeResolver resolver;
    /**
     * Holds tombstones; the code only tests whether an entry here is non-null.
     */
    private final SimpleTableTypeResolver removedTables = new SimpleTableTypeResolver();

    public CompilerTableTypeResolver(TableTypeResolver resolver) {
        assert resolver != null;
        this.resolver = resolver;
    }

    @Override
    public void initialize(CompilerContext context) {
        super.initialize(context);
        resolver.initialize(context);
    }

    @Override
    public TableTypeInfo resolve(String project, String name) {
        TableTypeInfo result = super.resolve(project, name);
        if (result != null) {
            return result;
        }

        if (removedTables.resolve(project, name) != null) {
            return null;
        }

        result = resolver.resolve(project, name);
        if (result != null) {
            super.putIfAbsent(project, name, result);
        }
        return result;
    }

    @Override
    public TableTypeInfo putIfAbsent(String project, String name, TableTypeInfo tableTypeInfo) {
        // For example, when a table is dropped and then created again under the same name, the
        // tombstone is cleared and the new info is stored.
        if (removedTables.resolve(project, name) != null) {
            removedTables.remove(project, name);
            return super.putIfAbsent(project, name, tableTypeInfo);
        }

        TableTypeInfo prev = super.resolve(project, name);
        if (prev == null) {
            prev = resolver.resolve(project, name);
            if (prev != null) {
                super.putIfAbsent(project, name, prev);
            }
        }
        if (prev != null) {
            return prev;
        }
        return super.putIfAbsent(project, name, tableTypeInfo);
    }

    @Override
    public TableTypeInfo remove(String project, String name) {
        TableTypeInfo tableTypeInfo=super.remove(project, name);
        // A name that is already tombstoned and not held locally yields null, so a second remove
        // of the same name returns null.
        if(tableTypeInfo==null && removedTables.resolve(project, name)==null){
            tableTypeInfo= resolver.resolve(project, name);
        }
        if(tableTypeInfo!=null){
            // A removed name is tombstoned so the wrapped resolver cannot bring it back.
            removedTables.putIfAbsent(project, name, tableTypeInfo);
        }

        return tableTypeInfo;
    }

    String getProject(QualifiedName qName) {
        // Falls back to the inherited default project when the qualified name has no project part.
        return qName.getProjectName() != null ? qName.getProjectName().toString() : defaultProject;
    }

}
