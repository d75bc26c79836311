/*
 * Turns compiled bytes into classes: the compiler registers each CompiledCode through addCode, and
 * findClass defines a class from those bytes when it is asked for that binary name.
 */
package com.aliyun.odps.xlib.classification.olprediction.compiler;

import java.util.HashMap;
import java.util.Map;

/** Loads the classes compiled in memory, by name; other classes come from the parent loader. */
public class DynamicClassLoader extends ClassLoader {

    private final Map<String, CompiledCode> codes = new HashMap<String, CompiledCode>();

    public DynamicClassLoader(ClassLoader parent) {
        super(parent);
    }

    void addCode(CompiledCode code) {
        codes.put(code.getClassName(), code);
    }

    public CompiledCode getCompiledCode(String name) {
        return codes.get(name);
    }

    /**
     * Under the default delegation this runs only after the parent loader fails, so a class the
     * parent can load wins over a compiled one.
     */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        CompiledCode code = codes.get(name);
        if (code == null) {
            return super.findClass(name);
        }
        byte[] b = code.getByteCode();
        return defineClass(name, b, 0, b.length);
    }
}
