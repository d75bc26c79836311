/*
 * Loads and caches user aggregator instances for local runs, and converts between plain Java
 * values and the Writable wrappers the aggregators work on. createInstance reads jar paths and a
 * main class name from the function's properties and gets a loader from
 * LocalUDFUtil.getClassLoader. It keeps one set-up Aggregator per class in a static map that every
 * caller shares. writableToValue and valueToWritable mirror each other type by type, recurse into
 * maps and lists, and map null to NullWritable and back.
 */
package com.aliyun.odps.sqltask.localrun.operation.util;

import alsario.odps.pot.Expression;

import com.aliyun.odps.io.ArrayWritable;
import com.aliyun.odps.io.BigDecimalWritable;
import com.aliyun.odps.io.BooleanWritable;
import com.aliyun.odps.io.ByteWritable;
import com.aliyun.odps.io.DatetimeWritable;
import com.aliyun.odps.io.DoubleWritable;
import com.aliyun.odps.io.FloatWritable;
import com.aliyun.odps.io.IntWritable;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.MapWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.ShortWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.sqltask.localrun.udf.LocalRunExecutionContext;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.udf.Aggregator;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalUDAFUtil {
    public static Logger logger = ConsoleLogger.createLogger();

    /**
     * Keyed by the loaded Class object, so the same class loaded through two different loaders
     * gets two entries. One instance serves every call for a class, so any state an aggregator
     * keeps in its fields carries over between uses. The map is a plain HashMap with no locking.
     */
    public static Map<Class, Aggregator> instances = new HashMap();

    public static Aggregator createInstance(Expression.AggregationFunction function) {
        List<String> files = new ArrayList<>();
        String main = null;
        // One property key carries the resource paths, joined with the platform path separator,
        // and another key carries the main class name. Keys are matched by exact string, and only
        // the first match of each is used.
        Expression.AggregationFunction.Properties prop1 = function.getPropertiesList().stream()
                .filter(p -> p.getKey().equals("796f6e6766656e672e6368616940616c69626162612d696e632e636f6d"))
                .findFirst().orElse(null);
        Expression.AggregationFunction.Properties prop2 = function.getPropertiesList().stream()
                .filter(p -> p.getKey().equals("64656a756e2e786965646a40616c69626162612d696e632e636f6d"))
                .findFirst().orElse(null);

        if (prop1 != null) {
            // For example, with ':' as the separator, a value of a.jar:b.jar yields two paths.
            // Without this property the URL list stays empty, and only the loader already in use
            // can find the class.
            String[] paths = prop1.getValue().split(System.getProperty("path.separator"));
            for (String path : paths) {
                files.add(path);
            }
        }

        if (prop2 != null) {
            main = prop2.getValue();
        }

        try {
            List<URL> urls = new ArrayList<>();
            for (String filePath : files) {
                // Each path goes through File, so a relative path is resolved against the process
                // working directory.
                urls.add(new java.io.File(filePath).toURI().toURL());
            }
            ClassLoader loader = LocalUDFUtil.getClassLoader(urls);
            Class clz = loader.loadClass(main);
            Aggregator instance = instances.get(clz);
            // setup runs once, right after construction, with a context built from the function's
            // project. Later calls return the cached instance and do not call setup again.
            if (instance == null) {
                instance = (Aggregator) clz.newInstance();
                instances.put(clz, instance);
                instance.setup(new LocalRunExecutionContext(function.getFunction().getProject()));
            }
            return instance;

        } catch (Exception e) {
            // Any failure in building URLs, loading, instantiating or setting up is logged with
            // the function name and printed, and null is returned, so callers must handle a null
            // aggregator.
            logger.logError("local run UDAF createInstance error! funcName: " + function.getFunction().getName());
            e.printStackTrace();
            return null;
        }

    }

    /**
     * The checks form an instanceof chain in a fixed order, so a subclass of a listed type takes
     * the first branch it matches. An unlisted type is logged and returns null, the same result a
     * NullWritable gives.
     */
    public static Object writableToValue(Writable writable) {
        if (writable instanceof NullWritable) {
            return null;
        } else if (writable instanceof LongWritable) {
            return ((LongWritable) writable).get();
        } else if (writable instanceof DoubleWritable) {
            return ((DoubleWritable) writable).get();
        } else if (writable instanceof BooleanWritable) {
            return ((BooleanWritable) writable).get();
        } else if (writable instanceof DatetimeWritable) {
            return ((DatetimeWritable) writable).getDatetime();
        } else if (writable instanceof BigDecimalWritable) {
            return ((BigDecimalWritable) writable).get();
        } else if (writable instanceof MapWritable) {
            MapWritable mapWritable = (MapWritable) writable;
            Map result = new HashMap();
            // Keys and values convert recursively, so nested MapWritable and ArrayWritable become
            // nested HashMap and ArrayList. Two keys that convert to equal values collapse into
            // one entry.
            mapWritable.entrySet().forEach(e -> {
                Object key = writableToValue(e.getKey());
                Object value = writableToValue(e.getValue());
                result.put(key, value);
            });
            return result;
        } else if (writable instanceof ArrayWritable) {
            ArrayWritable arrayWritable = (ArrayWritable) writable;
            List result = new ArrayList();
            // Elements convert recursively and keep their order.
            for (Writable w : arrayWritable.get()) {
                result.add(writableToValue(w));
            }
            return result;
        } else if (writable instanceof ByteWritable) {
            return ((ByteWritable) writable).get();
        } else if (writable instanceof ShortWritable) {
            return ((ShortWritable) writable).get();
        } else if (writable instanceof IntWritable) {
            return ((IntWritable) writable).get();
        } else if (writable instanceof FloatWritable) {
            return ((FloatWritable) writable).get();
        } else if (writable instanceof Text) {
            return writable.toString();
        }
        logger.logError("unknown writable type : " + writable.getClass().getCanonicalName() );
        return null;
    }

    /**
     * Mirrors writableToValue. A Date is stored as its millisecond time from getTime, so for a
     * java.sql.Timestamp any precision finer than a millisecond is not kept.
     */
    public static Writable valueToWritable(Object obj) {
        if (obj == null) {
            return NullWritable.get();
        } else if (obj instanceof Long) {
            return new LongWritable((Long)obj);
        } else if (obj instanceof Double) {
            return new DoubleWritable((Double)obj);
        } else if (obj instanceof Boolean) {
            return new BooleanWritable((Boolean)obj);
        } else if (obj instanceof Date) {
            return new DatetimeWritable(((Date)obj).getTime());
        } else if (obj instanceof BigDecimal) {
            return new BigDecimalWritable((BigDecimal)obj);
        } else if (obj instanceof java.util.Map) {
            MapWritable writable = new MapWritable();
            ((Map<Object, Object>) obj).forEach((k, v) -> {
                Writable key = valueToWritable(k);
                Writable value = valueToWritable(v);
                writable.put(key, value);
            });
            return writable;
        } else if (obj instanceof java.util.List) {
            // The ArrayWritable element class is taken from the first converted element. For [5L,
            // null] it is LongWritable, for [null, 5L] it is NullWritable, and for an empty list
            // it stays null.
            Class valueClass = null;
            List<Object> list =(List<Object>) obj;
            Writable[] values = new Writable[list.size()];
            for (int i = 0; i < list.size(); ++i) {
                Writable value = valueToWritable(list.get(i));
                if (valueClass == null) {
                    valueClass = value.getClass();
                }
                values[i] = value;
            }
            return new ArrayWritable(valueClass, values);
        } else if (obj instanceof Byte) {
            return new ByteWritable((Byte)obj);
        } else if (obj instanceof Short) {
            return new ShortWritable((Short)obj);
        } else if (obj instanceof Integer) {
            return new IntWritable((Integer)obj);
        } else if (obj instanceof Float) {
            return new FloatWritable((Float)obj);
        } else if (obj instanceof String) {
            return new Text(obj.toString());
        }
        // Unlisted types such as Character are logged and yield null rather than throwing.
        logger.logError("unknown object type : " + obj.getClass().getCanonicalName());
        return null;
    }


}
