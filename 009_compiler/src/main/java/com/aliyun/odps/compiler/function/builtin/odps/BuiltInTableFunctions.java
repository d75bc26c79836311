package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.TableFunctionTraits;
import com.aliyun.odps.compiler.function.TypeResolver;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.SimpleTupleType;
import com.aliyun.odps.compiler.type.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the built-in table-valued functions of a dialect.
 */
public class BuiltInTableFunctions extends BuiltInFunctionProvider {

  /**
   * One output row per element of the array.
   */
  @TableFunctionTraits
  public static <T> T EXPLODE(List<T> list) {
    // T is the element type of the list, so each output row is a single value of that type.
    throw new UnsupportedOperationException();
  }

  /**
   * One output row per entry of the map: key is its key, value its value.
   */
  public static class ExplodedMapEntry<K, V> {
    public K key;
    public V value;
  }

  /**
   * This is the map overload of EXPLODE: each row is an ExplodedMapEntry typed by the map's key
   * and value types.
   */
  @TableFunctionTraits
  public static <K, V> ExplodedMapEntry<K, V> EXPLODE(Map<K, V> map) {
    throw new UnsupportedOperationException();
  }

  /**
   * TRANS_ARRAY(num_keys, separator, keys..., columns...): a row per piece of the columns split by
   * the separator, the first num_keys arguments repeated in each, as 006's local run computes it
   * (BuiltInLocalRunTableFunction.TRANS_ARRAY); a STRING field for each argument after the
   * separator.
   */
  @TableFunctionTraits
  @TypeResolver(TransArrayTypeResolver.class)
  public static Object TRANS_ARRAY(long numKeys, String separator, String... keys) {
    throw new UnsupportedOperationException();
  }

  /** A STRING for each argument of TRANS_ARRAY after its separator. */
  public static class TransArrayTypeResolver
      implements java.util.function.Function<FunctionArgumentsInfo, Type> {
    @Override
    public Type apply(FunctionArgumentsInfo argumentsInfo) {
      List<Type> types = new ArrayList<>();
      // Starts at 2 to skip num_keys and the separator. With two or fewer arguments the tuple has
      // no fields. For example, TRANS_ARRAY(1, ',', k, c1, c2) has five arguments, so three STRING
      // fields.
      for (int i = 2; i < argumentsInfo.getArguments().size(); i++) {
        types.add(PrimitiveTypes.STRING);
      }
      return new SimpleTupleType(types);
    }
  }

  /**
   * DUPLICATE(count): count rows, each holding count; the compiler writes it to give each row of
   * an INTERSECT ALL or EXCEPT ALL as many times as its count (SetOp2DataOp).
   */
  @TableFunctionTraits
  public static Long DUPLICATE(Long count) {
    // The parameter and the result are both the boxed Long type, not the primitive long.
    throw new UnsupportedOperationException();
  }
}
