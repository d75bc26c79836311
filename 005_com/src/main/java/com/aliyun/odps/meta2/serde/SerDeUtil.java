/*
 * Reads and writes the metadata models as JSON through one shared Gson, and copies them through
 * their copy methods. The MODELS table drives both directions: on reading, each interface key is
 * deserialized as its model class; on writing, an object whose superclass is a model class is
 * written as that superclass. Further adapters turn statistic values into Boolean, Long, Double or
 * String, mark every TableModel made by reading as full, and read Iterable fields as lists. Read
 * and write failures surface as MetaException.
 */
package com.aliyun.odps.meta2.serde;

import com.aliyun.odps.compiler.meta.Cache;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.ColumnMetaData;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.HboPlan;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Order;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.SerDeInfo;
import com.aliyun.odps.compiler.meta.Shard;
import com.aliyun.odps.compiler.meta.StatisticCounter;
import com.aliyun.odps.compiler.meta.StatisticCounterValue;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.TableSchema;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.model.CacheModel;
import com.aliyun.odps.meta2.model.ClusterModel;
import com.aliyun.odps.meta2.model.ColumnMetaDataModel;
import com.aliyun.odps.meta2.model.ColumnModel;
import com.aliyun.odps.meta2.model.FunctionModel;
import com.aliyun.odps.meta2.model.HboPlanModel;
import com.aliyun.odps.meta2.model.KeyModel;
import com.aliyun.odps.meta2.model.MetaDataModel;
import com.aliyun.odps.meta2.model.Model;
import com.aliyun.odps.meta2.model.OdpsModel;
import com.aliyun.odps.meta2.model.OrderModel;
import com.aliyun.odps.meta2.model.PartitionModel;
import com.aliyun.odps.meta2.model.ProjectModel;
import com.aliyun.odps.meta2.model.ResourceModel;
import com.aliyun.odps.meta2.model.SerDeInfoModel;
import com.aliyun.odps.meta2.model.ShardModel;
import com.aliyun.odps.meta2.model.StatisticCounterModel;
import com.aliyun.odps.meta2.model.StatisticCounterValueModel;
import com.aliyun.odps.meta2.model.StorageDescriptorModel;
import com.aliyun.odps.meta2.model.TableModel;
import com.aliyun.odps.meta2.model.TableSchemaModel;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The models as JSON (the offline dump format) and their copies. A field declared as a metadata
 * interface is read as the model class that the provider binds to it.
 */
public class SerDeUtil {
  /**
   * Interface to model class; the keys drive the reading adapters and the values decide which
   * runtime classes are written as their superclass, so a new model class must be listed here for
   * both.
   */
  private static final Map<Class<?>, Class<?>> MODELS = ImmutableMap.<Class<?>, Class<?>>builder()
      .put(Odps.class, OdpsModel.class)
      .put(Project.class, ProjectModel.class)
      .put(Table.class, TableModel.class)
      .put(Column.class, ColumnModel.class)
      .put(TableSchema.class, TableSchemaModel.class)
      .put(Partition.class, PartitionModel.class)
      .put(MetaData.class, MetaDataModel.class)
      .put(ColumnMetaData.class, ColumnMetaDataModel.class)
      .put(Resource.class, ResourceModel.class)
      .put(Function.class, FunctionModel.class)
      .put(StatisticCounter.class, StatisticCounterModel.class)
      .put(StatisticCounterValue.class, StatisticCounterValueModel.class)
      .put(StorageDescriptor.class, StorageDescriptorModel.class)
      .put(Order.class, OrderModel.class)
      .put(SerDeInfo.class, SerDeInfoModel.class)
      .put(Shard.class, ShardModel.class)
      .put(HboPlan.class, HboPlanModel.class)
      .put(Cluster.class, ClusterModel.class)
      .put(Cluster.Bucket.class, ClusterModel.BucketModel.class)
      .put(Cluster.Key.class, KeyModel.class)
      .put(Cache.class, CacheModel.class)
      .build();

  /**
   * Built once when the class loads and shared by every call; a Gson instance may be used from
   * several threads.
   */
  private static final Gson GSON = create();

  private static Gson create() {
    GsonBuilder builder = new GsonBuilder();
    for (Map.Entry<Class<?>, Class<?>> e : MODELS.entrySet()) {
      Class<?> model = e.getValue();
      // Deserializing as the concrete model class rather than the interface keeps this adapter
      // from calling itself and lets Gson build the model by reflection.
      builder.registerTypeAdapter(e.getKey(),
          (JsonDeserializer<Object>) (json, type, ctx) -> ctx.deserialize(json, model));
    }
    // Values of statistics (max, min) are numbers, strings or booleans.
    builder.registerTypeAdapter(Comparable.class, (JsonDeserializer<Comparable>) (json, type, ctx) -> {
      JsonPrimitive p = json.getAsJsonPrimitive();
      if (p.isBoolean()) {
        return p.getAsBoolean();
      } else if (p.isNumber()) {
        // The number's text decides its kind: "3" becomes the Long 3, while "3.0", "1e5" or "2E-3"
        // become Doubles; anything neither boolean nor numeric falls through to a String.
        String s = p.getAsString();
        return s.contains(".") || s.contains("e") || s.contains("E") ? (Comparable) p.getAsDouble()
            : (Comparable) p.getAsLong();
      }
      return p.getAsString();
    });
    // A table read from a dump has no loader behind it: it holds all the partitions there are.
    builder.registerTypeAdapter(TableModel.class, (InstanceCreator<TableModel>) type -> {
      // A loadMode present in the JSON is written over this value once fields are read.
      TableModel table = new TableModel();
      table.setLoadMode("full");
      return table;
    });
    // A Guice-made model (a generated subclass of its model class) is written as its model class,
    // without the fields Guice adds.
    builder.registerTypeAdapterFactory(new TypeAdapterFactory() {
      @Override
      @SuppressWarnings("unchecked")
      public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        // For a model class itself the superclass is Object, not a model, so null is returned and
        // Gson's own adapter serves it; only a subclass of a model class is redirected. nullSafe
        // lets a null of that type be written and read as JSON null.
        Class<?> model = typeToken.getRawType().getSuperclass();
        return MODELS.containsValue(model) ? (TypeAdapter<T>) gson.getAdapter(model).nullSafe() : null;
      }
    });
    // An Iterable field is read as a list.
    builder.registerTypeAdapterFactory(new TypeAdapterFactory() {
      @Override
      @SuppressWarnings("unchecked")
      public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        if (typeToken.getRawType() != Iterable.class) {
          return null;
        }
        // A raw Iterable has no type argument, so its elements are read as Object;
        // Iterable<Partition> becomes List<Partition> read through the Partition adapter.
        java.lang.reflect.Type element = typeToken.getType() instanceof ParameterizedType
            ? ((ParameterizedType) typeToken.getType()).getActualTypeArguments()[0] : Object.class;
        return (TypeAdapter<T>) gson.getAdapter(TypeToken.getParameterized(List.class, element));
      }
    });
    return builder.create();
  }

  public static Odps deserialize(InputStream in) {
    return deserialize(in, OdpsModel.class);
  }

  public static <T> T deserialize(InputStream in, Class<T> clz) {
    try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      // Gson gives null for an empty input, which is reported as an error rather than returned;
      // leaving the try closes the reader and with it the stream.
      T value = GSON.fromJson(reader, clz);
      if (value == null) {
        throw new MetaException("Empty metadata input");
      }
      return value;
    } catch (JsonParseException | java.io.IOException e) {
      throw new MetaException("Malformed metadata: " + e.getMessage(), e);
    }
  }

  public static void serialize(OdpsModel odps, OutputStream out) {
    serialize(out, odps);
  }

  public static void serialize(OutputStream out, Object value) {
    try {
      Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
      // value must be non-null. A runtime class whose superclass is a model class is written as
      // that superclass, leaving out fields only the subclass has; anything else is written as its
      // own class.
      GSON.toJson(value, value.getClass().getSuperclass() != Object.class
          && MODELS.containsValue(value.getClass().getSuperclass())
          ? value.getClass().getSuperclass() : value.getClass(), writer);
      // Flushed but not closed, so the caller's stream stays open and stays the caller's to close.
      writer.flush();
    } catch (java.io.IOException e) {
      throw new MetaException(e);
    }
  }

  public static <T extends Model<T>> T cloneValue(T value) {
    // Null in, null out; otherwise the model's own copy decides how deep the copy goes.
    return value == null ? null : value.copy();
  }

  public static <K, V extends Model<V>> Map<K, V> cloneValues(Map<K, V> values) {
    if (values == null) {
      return null;
    }
    // The linked map keeps the source's iteration order; keys are shared, values copied one by
    // one, and null values stay null.
    Map<K, V> copies = new LinkedHashMap<>();
    values.forEach((k, v) -> copies.put(k, cloneValue(v)));
    return copies;
  }
}
