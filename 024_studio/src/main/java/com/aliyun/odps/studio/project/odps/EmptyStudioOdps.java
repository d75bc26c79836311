/*
 * A StudioOdps that holds no metadata, shared through INSTANCE. It reports a fixed placeholder
 * default project and ignores attempts to change it. Its private Tables, Functions and Resources
 * collections answer every lookup with null or false and accept create and delete without effect.
 * They iterate over nothing through one shared iterator.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Functions;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.Resources;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.Tables;

import java.util.Iterator;

public class EmptyStudioOdps extends StudioOdps {

    /**
     * Shared instance, created when the class is loaded.
     */
    public static final EmptyStudioOdps INSTANCE = new EmptyStudioOdps();
    /**
     * One iterator object serves all three collections because it has no position to advance.
     * hasNext is always false, so a for-each loop ends at once, and next returns null rather than
     * throwing. The raw type lets it be returned as Iterator<Table>, Iterator<Function> and
     * Iterator<Resource> through unchecked conversion.
     */
    private static final Iterator EMPTY_ITERATOR = new Iterator() {
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public Object next() {
            return null;
        }

        @Override
        public void remove() {}
    };
    /**
     * A lookup misses and exists is false for any name. Create and delete drop their argument, so
     * the collection stays empty whatever is done to it.
     */
    private static final Tables NO_TABLES = new Tables() {
        @Override
        public Table get(String name) {
            return null;
        }

        @Override
        public boolean exists(String name) {
            return false;
        }

        @Override
        public void create(Table entity) {

        }

        @Override
        public void delete(String name) {

        }

        @Override
        public Iterator<Table> iterator() {
            return EMPTY_ITERATOR;
        }
    };
    private static final Functions NO_FUNCTIONS = new Functions() {
        @Override
        public Function get(String name) {
            return null;
        }

        @Override
        public boolean exists(String name) {
            return false;
        }

        @Override
        public void create(Function entity) {

        }

        @Override
        public void delete(String name) {

        }

        @Override
        public Iterator<Function> iterator() {
            return EMPTY_ITERATOR;
        }
    };

    private static final Resources NO_RESOURCES = new Resources() {
        @Override
        public Resource get(String name) {
            return null;
        }

        @Override
        public boolean exists(String name) {
            return false;
        }

        @Override
        public void create(Resource entity) {

        }

        @Override
        public void delete(String name) {

        }

        @Override
        public Iterator<Resource> iterator() {
            return EMPTY_ITERATOR;
        }
    };

    @Override
    public String getDefaultProject() {
        // Returns the same fixed name whatever setDefaultProject received, so code that needs a
        // project name still gets a non-null string.
        return "odps_studio_dummy_project";
    }

    @Override
    public void setDefaultProject(String project) {

    }
}
