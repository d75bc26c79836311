/*
 * Rebuilds Java sources stored as rows of a two-column string table, compiles them in memory, and
 * writes the class bytes, and optionally the sources, into jar files. Column 0 holds a key such as
 * Name.java, optionally followed by .xlib. and a chunk number, and column 1 holds that chunk's
 * text. mtable2V groups chunks by class name and joins them in chunk order. genJar then puts the
 * descriptor passed in ahead of these classes, compiles all of them together and hands the names,
 * loader and sources to createJar.
 */
package com.aliyun.odps.xlib.classification.olprediction;

import com.aliyun.odps.xlib.classification.olprediction.compiler.DynamicClassLoader;
import com.aliyun.odps.xlib.classification.olprediction.compiler.InMemoryJavaCompiler;
import com.aliyun.odps.xlib.common.table.MTable;
import com.aliyun.odps.xlib.common.tunnel.ToMTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Code2Jar {

    /**
     * Holds a chunk number and its text. Ordering compares only the number, and Collections.sort
     * is stable, so chunks with equal numbers keep their table row order.
     */
    private static class Pair implements Comparable<Pair> {

        public Integer first;
        public String second;

        @Override
        public int compareTo(Pair o) {
            return first.compareTo(o.first);
        }
    }

    public static DynamicClassLoader compileJavaInMem(String[] names, String[] codes) throws Exception {
        return InMemoryJavaCompiler.compile(names, codes);
    }

    /**
     * Fills the two lists in parallel, so names.get(i) is the class whose joined source is
     * codes.get(i). Both lists are cleared first, and their order follows HashMap iteration. Any
     * non-String column throws before any row is read.
     */
    public static void mtable2V(MTable table, ArrayList<String> names, ArrayList<String> codes) throws Exception {

        Class<?>[] types = table.getColTypes();
        for (int i = 0; i < types.length; i++) {
            if (types[i] != String.class) {
                throw new Exception("Error type.");
            }
        }

        int rows = table.getRowCount();
        Map<String, ArrayList<Pair>> uniqueRecords = new HashMap<String, ArrayList<Pair>>();
        for (int i = 0; i < rows; i++) {
            String key = (String) table.getValueAt(i, 0);
            String value = (String) table.getValueAt(i, 1);

            String suffix = ".xlib.";
            String suffix1 = ".java";
            // Example: key Model.java.xlib.2 gives id 2 and key Model.java, then class Model.
            // Util.java has no marker and gets chunk 0. Model.xlib.1 throws because Model does not
            // end with .java. A non-numeric id makes Integer.valueOf throw.
            int pos = key.lastIndexOf(suffix);
            String id = null;
            if (pos != -1) {
                id = key.substring(pos + suffix.length());
                key = key.substring(0, pos);
            }

            if (key.endsWith(suffix1) == false) {
                throw new Exception("Suffix error. key:" + key);
            }
            key = key.substring(0, key.length() - suffix1.length());

            Pair pair = new Pair();

            if (id == null) {
                pair.first = 0;
            } else {
                pair.first = Integer.valueOf(id);
            }

            pair.second = value;

            if (uniqueRecords.containsKey(key)) {
                uniqueRecords.get(key).add(pair);
            } else {
                ArrayList<Pair> e = new ArrayList<Pair>();
                e.add(pair);
                uniqueRecords.put(key, e);
            }
        }

        names.clear();
        codes.clear();
        for (Map.Entry<String, ArrayList<Pair>> entry : uniqueRecords.entrySet()) {
            names.add(entry.getKey());
            String code = new String();
            Collections.sort(entry.getValue());
            for (int i = 0; i < entry.getValue().size(); i++) {
                code += entry.getValue().get(i).second;
            }
            codes.add(code);
        }
    }

    public static void genJar(String exportTable, String localPath, String sourcePath, CodeDesc desc0) throws Exception {
        MTable model = ToMTable.download(exportTable, null);
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> codes = new ArrayList<String>();
        Code2Jar.mtable2V(model, names, codes);

        CodeDesc desc1 = new CodeDesc();
        desc1.names = names.toArray(new String[names.size()]);
        desc1.codes = codes.toArray(new String[codes.size()]);

        CodeDesc desc = CodeDesc.Merge(desc0, desc1);
        DynamicClassLoader cl = compileJavaInMem(desc.names, desc.codes);

        createJar(desc.names, cl, desc.codes, localPath, sourcePath);
    }

    public static void createJar(String[] names, DynamicClassLoader cl, String[] codes, String localPath, String sourcePath)
            throws IOException {

        // Entry names are the class name plus .class or .java, and sources are written as UTF-8.
        // Each creator's relaseResource runs only after all entries have been added.
        JarCreator jarCreator = new JarCreator(localPath);

        JarCreator jarCreatorSource = null;
        if (sourcePath != null) {
            jarCreatorSource = new JarCreator(sourcePath);
        }

        for (int i = 0; i < names.length; i++) {
            jarCreator.addFile(names[i] + ".class", cl.getCompiledCode(names[i]).getByteCode());
            if (sourcePath != null) {
                jarCreatorSource.addFile(names[i] + ".java", codes[i].getBytes("utf-8"));
            }
        }

        jarCreator.relaseResource();
        if (sourcePath != null) {
            jarCreatorSource.relaseResource();
        }
    }
}
