/*
 * Reads length-delimited protobuf messages from one or more files, read as one stream, and turns
 * each message into a record. The message class is nested in a generated outer class and is found
 * by name. The constructor finds both classes and the static parseDelimitedFrom method by
 * reflection, then opens the input. Each extractRecord call parses the next message and either
 * stores the whole message as bytes or text, or reads chosen properties through their getters.
 */
package com.aliyun.odps.etl.core.extract;

import com.aliyun.odps.etl.core.api.ETLCompilationException;
import com.aliyun.odps.etl.core.api.ETLRuntimeException;
import com.aliyun.odps.etl.core.api.Extractable;
import com.aliyun.odps.etl.core.api.Record;
import com.aliyun.odps.etl.core.utils.FileUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Locale;

public class ReadProtobuf implements Extractable {
    public static final String PARSE_FROM = "parseDelimitedFrom";
    public static final String GET = "get";

    private enum OBJECT_EXTRACT_METHOD {
        toByteArray,
        toString
    };

    private final Method parseMethod;
    private final InputStream in;
    private final Collection<String> outputProperties;
    private final Class<?> outputClass;
    private final boolean extractBytes;
    private final Class<?> protobufClass;

    public ReadProtobuf(String protoClassName, String outputClassName, Collection<String> paths, Collection<String> outputProperties, boolean extractBytes) {
        if (paths.size() == 0) {
            throw new ETLCompilationException("No file specifed");
        }
        try {
            protobufClass = Class.forName(protoClassName);
        } catch (ClassNotFoundException e) {
            throw new ETLCompilationException("'" + protoClassName + "' not found. Please add Protobuf jar to `lib'", e);
        }
        // The nested class is matched by its simple name, so outputClassName is a bare name, not a
        // qualified one.
        outputClass = getInnerClass(protobufClass, outputClassName);
        if (outputClass == null) {
            throw new ETLCompilationException("Output class " + outputClassName + " does not exist in class " + protoClassName);
        }
        try {
            parseMethod = outputClass.getMethod(PARSE_FROM, InputStream.class);
        } catch (NoSuchMethodException e) {
            throw new ETLCompilationException("Method " + PARSE_FROM + " does not exist in class " + outputClassName);
        } catch (SecurityException e) {
            throw new ETLCompilationException("Method " + PARSE_FROM + " is probably not public in class " + outputClassName);
        }

        try {
            this.in = FileUtil.InputStreamFromFilenames(paths);
        } catch (FileNotFoundException e) {
            throw new ETLCompilationException(e.getMessage());
        }

        this.outputProperties = outputProperties;
        this.extractBytes = extractBytes;
    }

    @Override
    public Record extractRecord() {
        // parse object
        Object protoObject;
        try {
            // parseDelimitedFrom is static, so it is invoked with a null target; it reads one
            // length prefix and then that many bytes from the shared stream, and it gives null at
            // end of stream.
            protoObject = parseMethod.invoke(null, in);
        } catch (IllegalAccessException e) {
            throw new ETLRuntimeException("Parse protobuf object error: " + e.getMessage(), e);
        } catch (InvocationTargetException e) {
            throw new ETLRuntimeException("Parse protobuf object error: " + e.getMessage(), e);
        }
        if (protoObject == null) {
            return null;
        }

        // extract fields to a record
        Record record = new Record();
        // With no chosen properties the whole message becomes one value, taken from toByteArray()
        // or toString(), and is handed to Record.putAll.
        if (outputProperties == null || outputProperties.size() == 0) {
            if (extractBytes) {
                record.putAll(extractObject(outputClass, protoObject, OBJECT_EXTRACT_METHOD.toByteArray.name()));
            } else {
                record.putAll(extractObject(outputClass, protoObject, OBJECT_EXTRACT_METHOD.toString.name()));
            }
        } else {
            // extract specified properties
            for (String propertyName : outputProperties) {
                // get field value
                Object propertyObject = extractObject(outputClass, protoObject, GET + captialize(propertyName));

                // For an enum value, a nested class named after the property is looked up in the
                // outer class, not in the message class, and the constant's name() is stored. A
                // property "status" therefore needs an enum class "Status" and yields a string
                // such as "ACTIVE".
                if (propertyObject instanceof Enum) {
                    // field is enum
                    Class<?> enumClass = getInnerClass(protobufClass, captialize(propertyName));
                    if (enumClass == null) {
                        throw new ETLRuntimeException("Enum class '" + captialize(propertyName) + "' does not exist in class " + outputClass);
                    }
                    record.put(propertyName, extractObject(enumClass, propertyObject, "name"));
                } else {
                    record.put(propertyName, propertyObject);
                }
            }
        }

        return record;
    }

    /**
     * Uppercases only the first character, using Locale.ROOT so the result does not depend on the
     * default locale; an empty name throws from substring.
     */
    private String captialize(String propertyName) {
        return new StringBuilder(propertyName.substring(0, 1).toUpperCase(Locale.ROOT)).append(propertyName.substring(1)).toString();
    }

    /**
     * Looks up a public no-argument method on clazz and calls it on datum; each reflection failure
     * becomes an ETLRuntimeException naming the method.
     */
    private Object extractObject(Class<?> clazz, Object datum, String methodName) {
        try {
            Method getter = clazz.getMethod(methodName);
            return getter.invoke(datum);
        } catch (NoSuchMethodException e) {
            throw new ETLRuntimeException(clazz + "." + methodName + "() method does not exist");
        } catch (IllegalAccessException e) {
            throw new ETLRuntimeException(clazz + "." + methodName + "() invocation falled", e);
        } catch (InvocationTargetException e) {
            throw new ETLRuntimeException(clazz + "." + methodName + "() invocation falled", e);
        } catch (IllegalArgumentException e) {
            throw new ETLRuntimeException(clazz + "." + methodName + "() invocation falled", e);
        }
    }

    /**
     * Scans only the classes declared directly in declaringClass and returns the one whose simple
     * name matches, or null if none does; when several match, the last one found wins.
     */
    private Class<?> getInnerClass(Class<?> declaringClass, String innerClassName) {
        Class<?> innerClass = null;
        for (Class<?> clazz : declaringClass.getDeclaredClasses()) {
            if (clazz.getSimpleName().equals(innerClassName)) {
                innerClass = clazz;
            }
        }
        return innerClass;
    }
}
