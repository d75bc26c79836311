package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.function.FunctionArgumentCountException;
import com.aliyun.odps.compiler.function.FunctionArgumentInfo;
import com.aliyun.odps.compiler.function.FunctionArgumentTypeException;
import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.IsComparable;
import com.aliyun.odps.compiler.function.IsPrimitive;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.ScalarFunction;
import com.aliyun.odps.compiler.function.SimpleFunctionSignature;
import com.aliyun.odps.compiler.function.SimpleResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.TypeResolver;
import com.aliyun.odps.compiler.function.VarArgs;
import com.aliyun.odps.compiler.type.BuiltInMapTypeDefinition;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.SimpleStructType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.data.Binary;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the built-in scalar functions; positions are 1-based as in SQL, and a NULL argument
 * gives NULL.
 */
public class BuiltInFunctions extends BuiltInFunctionProvider {

  /**
   * The version of these built-ins, which is the version of this build.
   */
  public static class VersionInfo {
    public static final String version = "1.0";
  }

  /**
   * The value, or NULL (as bad data) when it is NaN or infinite.
   */
  protected Double verify(Double value, String message) {
    // A null value also goes through handleBadData, so in strict mode it throws too.
    if (value == null || Double.isNaN(value) || Double.isInfinite(value)) {
      handleBadData(message);
      return null;
    }
    return value;
  }

  protected static Double acos(Double a) {
    return Math.acos(a);
  }

  protected static Double acos(BigDecimal a) {
    return Math.acos(a.doubleValue());
  }

  protected static Double asin(Double a) {
    return Math.asin(a);
  }

  protected static Double asin(BigDecimal a) {
    return Math.asin(a.doubleValue());
  }

  protected static BigDecimal ceil(BigDecimal a) {
    return a.setScale(0, RoundingMode.CEILING);
  }

  protected static BigDecimal floor(BigDecimal a) {
    return a.setScale(0, RoundingMode.FLOOR);
  }

  protected static Double ln(Double a) {
    return Math.log(a);
  }

  protected static Double log(Double base, Double x) {
    // Change of base: log_base x = ln x / ln base, so log(2, 8) is 3 up to rounding.
    return Math.log(x) / Math.log(base);
  }

  protected static boolean isValidBase(Long base) {
    // base must not be null; it is unboxed for the comparisons.
    return base == 2 || base == 8 || base == 10 || base == 16;
  }

  /**
   * Code of the first character, 0 for an empty string.
   */
  public static Integer ascii(String str) {
    // str must not be null. This is the first UTF-16 unit, so a character outside the BMP gives
    // its high surrogate, not its code point.
    return str.isEmpty() ? 0 : (int) str.charAt(0);
  }

  /**
   * Length in characters (code points).
   */
  public static Integer length(String str) {
    // A character outside the BMP counts once here though it takes two chars in str.length().
    return str == null ? null : str.codePointCount(0, str.length());
  }

  public static Integer length(Binary data) {
    return data == null ? null : data.length();
  }

  /**
   * Length in UTF-8 bytes.
   */
  public static Integer lengthhb(String str) {
    // For example, "é" is 1 character but 2 bytes.
    return str == null ? null : str.getBytes(StandardCharsets.UTF_8).length;
  }

  /**
   * 1-based position of the first subStr in str, 0 when absent.
   */
  public static Integer locate(String subStr, String str) {
    return locate(subStr, str, 1);
  }

  /**
   * As locate, searching from the 1-based position startPos; 0 for a position before 1.
   */
  public static Integer locate(String subStr, String str, Integer startPos) {
    if (subStr == null || str == null || startPos == null) {
      return null;
    }
    // A start up to length + 1 is accepted, so an empty subStr is found just past the end:
    // locate("", "ab", 3) gives 3. Positions count UTF-16 units.
    if (startPos < 1 || startPos > str.length() + 1) {
      return 0;
    }
    // indexOf gives -1 when absent, so adding 1 gives the 0 for absent.
    return str.indexOf(subStr, startPos - 1) + 1;
  }

  /**
   * The map of text split into entries at delimiter1 and each entry into key and value at the
   * first delimiter2 (both taken literally); an entry without delimiter2 maps to NULL, and a later
   * entry replaces an earlier one with the same key.
   */
  @ODPSFunction
  public static Map<String, String> STR_TO_MAP(String text, String delimiter1, String delimiter2) {
    if (text == null || delimiter1 == null || delimiter2 == null) {
      return null;
    }
    // Insertion order is kept; a repeated key keeps its first position but takes the later value.
    Map<String, String> map = new LinkedHashMap<>();
    // Pattern.quote makes delimiters such as "." or "|" literal, and limit -1 keeps empty entries,
    // so "a=1," also maps "" to NULL.
    for (String entry : text.split(Pattern.quote(delimiter1), -1)) {
      int at = entry.indexOf(delimiter2);
      if (at < 0) {
        map.put(entry, null);
      } else {
        map.put(entry.substring(0, at), entry.substring(at + delimiter2.length()));
      }
    }
    return map;
  }

  /**
   * 1-based index of query among the comma-separated items of set, 0 when absent or when query
   * holds a comma.
   */
  public static Integer findInSet(String query, String set) {
    if (query == null || set == null) {
      return null;
    }
    // A query holding a comma can never equal one item, so the answer is 0 at once.
    if (query.contains(",")) {
      return 0;
    }
    // Limit -1 keeps empty items, so findInSet("", "a,,b") gives 2.
    String[] items = set.split(",", -1);
    for (int i = 0; i < items.length; i++) {
      if (items[i].equals(query)) {
        return i + 1;
      }
    }
    return 0;
  }

  public static <T> Integer size(List<T> a) {
    // -1, not NULL, is the size of a NULL collection.
    return a == null ? -1 : a.size();
  }

  public static <K, V> Integer size(Map<K, V> a) {
    return a == null ? -1 : a.size();
  }

  public static Integer size(Void a) {
    return -1;
  }

  protected Integer instr(String orig, String target) {
    return instr(orig, target, 1L, 1L);
  }

  protected Integer instr(String orig, String target, Long startPosition) {
    return instr(orig, target, startPosition, 1L);
  }

  /**
   * 1-based position of the nth appearance of target in orig, searching from startPosition (a
   * negative one counts from the end and searches backwards); 0 when there is none.
   */
  protected Integer instr(String orig, String target, Long startPosition, Long nthAppearance) {
    if (orig == null || target == null || startPosition == null || nthAppearance == null) {
      return null;
    }
    // Position 0 names no character, so nothing is found.
    if (startPosition == 0 || nthAppearance < 1) {
      return 0;
    }
    int pos = -1;
    if (startPosition > 0) {
      // Clamped to the length before the int cast, so a huge start cannot overflow.
      int from = (int) Math.min(startPosition - 1, orig.length());
      for (long n = 0; n < nthAppearance; n++) {
        pos = orig.indexOf(target, from);
        if (pos < 0) {
          return 0;
        }
        // pos + 1 lets matches overlap: instr("aaa", "aa", 1, 2) gives 2.
        from = pos + 1;
      }
    } else {
      // -1 starts at the last character: instr("abcabc", "abc", -1) gives 4, since lastIndexOf
      // finds a match starting at or before from.
      int from = (int) (orig.length() + startPosition);
      for (long n = 0; n < nthAppearance; n++) {
        pos = from < 0 ? -1 : orig.lastIndexOf(target, from);
        if (pos < 0) {
          return 0;
        }
        // pos - 1 lets matches overlap when searching backwards as well.
        from = pos - 1;
      }
    }
    return pos + 1;
  }

  private static final Pattern POSIX_CLASS = Pattern.compile(
      "\\[:(alnum|alpha|blank|cntrl|digit|graph|lower|print|punct|space|upper|xdigit):\\]");

  /**
   * The regular expression with each POSIX class of a bracket expression ([:digit:] ...) written
   * as Java's (\p{Digit} ...), so [[:digit:]]+ reads as [\p{Digit}]+.
   */
  protected static String posixCharClassToJava(String pattern) {
    Matcher m = POSIX_CLASS.matcher(pattern);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      // "xdigit" needs the capital D that upper-casing the first letter would not give, while
      // "alnum" simply becomes "Alnum".
      String name = m.group(1).equals("xdigit") ? "XDigit"
                    : Character.toUpperCase(m.group(1).charAt(0)) + m.group(1).substring(1);
      // quoteReplacement keeps the backslash of \p literal, since appendReplacement would
      // otherwise read it as an escape.
      m.appendReplacement(sb, Matcher.quoteReplacement("\\p{" + name + "}"));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * SUBSTR: at most length characters of str from the 1-based position start, a negative start
   * counting from the end (-1 is the last character) and 0 standing for 1; a start outside the
   * string or a length below 1 gives "", so ("hello", 2, 10) gives "ello", ("hello", -3) "llo".
   */
  public static String substr(String str, long start, long length) {
    int len = str.length();
    // str must not be null, and lengths count UTF-16 units. Start 0 passes this check and reads
    // from 1; substr("hello", -5, 2) gives "he", and -6 gives "".
    if (Math.abs(start) > len || length < 1) {
      return "";
    }
    int from = (int) (start > 0 ? start - 1 : start < 0 ? len + start : 0);
    // The min is taken in long before the cast, so a huge length cannot overflow and the end stays
    // within the string.
    return str.substring(from, from + (int) Math.min(len - from, length));
  }

  @ODPSFunction
  public static Boolean ISNULL(Object value) {
    return value == null;
  }

  @ODPSFunction
  public static Boolean ISNOTNULL(Object value) {
    return value != null;
  }

  @ODPSFunction(isDeterministic = false)
  public static Double RAND() {
    // Unseeded, so every call differs, which is why isDeterministic is false.
    return Math.random();
  }

  /**
   * The next value of a generator seeded with seed, the same for the same seed.
   */
  @ODPSFunction
  public static Double RAND(Long seed) {
    // A fresh generator per call makes the result depend on the seed alone, so RAND(7) gives the
    // same value on every row.
    return seed == null ? null : new java.util.Random(seed).nextDouble();
  }

  /**
   * True for the rows of sample y of x (1 <= y <= x): those whose columns hash to y - 1 modulo x,
   * or without columns a random one in x.
   */
  @ODPSFunction(isDeterministic = false)
  public static Boolean SAMPLE(Long x, Long y, @IsPrimitive Object... columns) {
    if (x == null || y == null) {
      return null;
    }
    // Bad bounds throw even outside strict mode, unlike handleBadData.
    if (x < 1 || y < 1 || y > x) {
      throw new IllegalArgumentException(
          "Invalid arguments - sample(x, y) needs 1 <= y <= x, now x is " + x + " and y is " + y);
    }
    // Without columns the bucket is random in [0, x); with columns it is their content hash, so
    // equal rows fall in the same sample.
    long h = columns.length == 0 ? (long) (Math.random() * x) : Arrays.hashCode(columns);
    // floorMod keeps a negative hash in [0, x): a hash of -3 with x of 4 gives 1, which matches y
    // of 2.
    return Math.floorMod(h, x) == y - 1;
  }

  /**
   * Whether str, read in the charset from, can be written in the charset to.
   */
  @ODPSFunction
  public static Boolean IS_ENCODING(String str, String from, String to) {
    if (str == null || from == null || to == null) {
      return null;
    }
    // Both charsets test the same Java string. forName throws for an unknown charset name rather
    // than giving NULL.
    return Charset.forName(from).newEncoder().canEncode(str)
           && Charset.forName(to).newEncoder().canEncode(str);
  }

  @ODPSFunction
  public static String SPLIT_PART(String str, String separator, Long start) {
    return SPLIT_PART(str, separator, start, start);
  }

  /**
   * The parts start to end (1-based) of str split at separator, joined by it; "" when start is
   * past the parts.
   */
  @ODPSFunction
  public static String SPLIT_PART(String str, String separator, Long start, Long end) {
    if (str == null || separator == null || start == null || end == null) {
      return null;
    }
    // The separator is literal, and limit -1 keeps trailing empty parts, so "a,b," has 3 parts.
    String[] parts = str.split(Pattern.quote(separator), -1);
    if (start < 1 || start > parts.length || end < start) {
      return "";
    }
    // An end past the parts is cut to the last one: SPLIT_PART("a,b,c", ",", 2, 9) gives "b,c".
    return String.join(separator, Arrays.copyOfRange(parts, (int) (start - 1),
                                                      (int) Math.min(end, parts.length)));
  }

  /**
   * str padded on the left with pad up to length characters, or cut to them.
   */
  @ODPSFunction
  public static String LPAD(String str, Long length, String pad) {
    return pad(str, length, pad, true);
  }

  @ODPSFunction
  public static String RPAD(String str, Long length, String pad) {
    return pad(str, length, pad, false);
  }

  private static String pad(String str, Long length, String pad, boolean left) {
    // A negative length gives NULL. An empty pad is NULL only when padding would be needed, since
    // cutting needs no pad.
    if (str == null || length == null || pad == null || length < 0
        || pad.isEmpty() && length > str.length()) {
      return null;
    }
    if (length <= str.length()) {
      // Cutting keeps the left end for both LPAD and RPAD: LPAD("hello", 2, "x") gives "he".
      return str.substring(0, length.intValue());
    }
    StringBuilder fill = new StringBuilder();
    // The pad is repeated, then trimmed to the exact gap: LPAD("7", 4, "ab") gives "aba7". Lengths
    // count UTF-16 units.
    while (fill.length() < length - str.length()) {
      fill.append(pad);
    }
    fill.setLength((int) (length - str.length()));
    return left ? fill + str : str + fill;
  }

  @ODPSFunction
  public static String REPLACE(String str, String old, String replacement) {
    if (str == null || old == null || replacement == null) {
      return null;
    }
    return str.replace(old, replacement);
  }

  @ODPSFunction
  public static String SPACE(Long n) {
    if (n == null) {
      return null;
    }
    // A negative n gives "".
    char[] spaces = new char[(int) Math.max(0, n)];
    Arrays.fill(spaces, ' ');
    return new String(spaces);
  }

  @ODPSFunction
  public static <T> List<T> ARRAY(@VarArgs(minCount = 1) T... values) {
    // Copied into an ArrayList so the result is an ordinary growable list, not the fixed-size view
    // of Arrays.asList.
    return new ArrayList<>(Arrays.asList(values));
  }

  @ODPSFunction
  public static <T> Boolean ARRAY_CONTAINS(List<T> array, T value) {
    // A NULL array or NULL value gives NULL, not false; NULL items are skipped and never match.
    if (array == null || value == null) {
      return null;
    }
    for (T item : array) {
      // sameValue compares values of one class by compareTo, so BigDecimal 1.0 matches 1.00 where
      // equals would not.
      if (item != null && ConditionalFunction.sameValue(item, value)) {
        return true;
      }
    }
    return false;
  }

  @ODPSFunction
  public static <@IsComparable T extends Comparable<T>> List<T> SORT_ARRAY(List<T> array) {
    if (array == null) {
      return null;
    }
    // Sorts a copy, leaving the input untouched, with NULLs first.
    List<T> sorted = new ArrayList<>(array);
    sorted.sort(Comparator.nullsFirst(Comparator.<T>naturalOrder()));
    return sorted;
  }

  @ODPSFunction
  public static <K, V> List<K> MAP_KEYS(Map<K, V> map) {
    // The keys are copied in the map's own iteration order.
    return map == null ? null : new ArrayList<>(map.keySet());
  }

  @ODPSFunction
  public static <K, V> List<V> MAP_VALUES(Map<K, V> map) {
    return map == null ? null : new ArrayList<>(map.values());
  }

  /**
   * STR_TO_MAP with the entries split at ',' and keys from values at '='.
   */
  @ODPSFunction
  public static Map<String, String> STR_TO_MAP(String text) {
    return STR_TO_MAP(text, ",", "=");
  }

  /**
   * STRUCT(v1, v2, ...): a struct of the values, its fields named c0, c1 ... as the optimizer names
   * them (OdpsRexUtil.names); the compiler writes it for a key of several columns
   * (TreeBuilder.struct) and the local run builds it (BuiltInLocalRunFunctions.STRUCT).
   */
  @ODPSFunction
  @TypeResolver(StructTypeResolver.class)
  public static Object STRUCT(@VarArgs(minCount = 1) Object... values) {
    // Not evaluated through this method; a call here throws.
    throw new UnsupportedOperationException();
  }

  /**
   * NAMED_STRUCT(name1, v1, name2, v2, ...): a struct of the values, each field named by the
   * constant before it; the compiler writes it for a column's statistics (DataTaskGen) and the
   * local run builds it (BuiltInLocalRunFunctions.NAMED_STRUCT).
   */
  @ODPSFunction
  @TypeResolver(NamedStructTypeResolver.class)
  public static Object NAMED_STRUCT(@VarArgs(minCount = 2) Object... namesAndValues) {
    throw new UnsupportedOperationException();
  }

  /** The struct type of STRUCT's arguments, its fields named c0, c1 ... */
  public static class StructTypeResolver
      implements java.util.function.Function<FunctionArgumentsInfo, Type> {
    @Override
    public Type apply(FunctionArgumentsInfo argumentsInfo) {
      List<String> names = new ArrayList<>();
      List<Type> types = new ArrayList<>();
      for (FunctionArgumentInfo arg : argumentsInfo.getArguments()) {
        // Names follow position, so three arguments give c0, c1 and c2.
        names.add("c" + names.size());
        types.add(arg.getType());
      }
      return new SimpleStructType(names, types);
    }
  }

  /** The struct type of NAMED_STRUCT's values, each field named by the constant before it. */
  public static class NamedStructTypeResolver
      implements java.util.function.Function<FunctionArgumentsInfo, Type> {
    @Override
    public Type apply(FunctionArgumentsInfo argumentsInfo) {
      List<FunctionArgumentInfo> args = argumentsInfo.getArguments();
      List<String> names = new ArrayList<>();
      List<Type> types = new ArrayList<>();
      // i + 1 < size pairs each name with its value; an odd last argument has no value and is left
      // out. getValue is the constant name.
      for (int i = 0; i + 1 < args.size(); i += 2) {
        names.add(String.valueOf(args.get(i).getValue()));
        types.add(args.get(i + 1).getType());
      }
      return new SimpleStructType(names, types);
    }
  }

  /**
   * A deterministic built-in scalar that resolves its own signature from its arguments' types,
   * through the type conversion of the context it is initialized in.
   */
  abstract static class TypedScalarFunction implements ScalarFunction {
    /**
     * Null until initialize runs, and resolve needs it.
     */
    TypeConversion typeConversion;

    @Override
    public void initialize(FunctionExecutionContext context) {
      typeConversion = context.getTypeConversion();
    }

    @Override
    public FunctionCategory getCategory() {
      return FunctionCategory.SCALAR;
    }

    @Override
    public boolean isBuiltIn() {
      return true;
    }

    @Override
    public boolean isDeterministic() {
      return true;
    }

    @Override
    public FunctionSignature getSignature() {
      // The signature holds only the name; argument and return types come from resolve.
      return new SimpleFunctionSignature(getName());
    }
  }

  /**
   * MAP(k1, v1, k2, v2, ...): a map of the pairs in their order; a later equal key wins. The keys
   * convert to one type K and the values to one type V, and the map is a MAP&lt;K,V&gt;.
   */
  public static class MAP extends TypedScalarFunction {
    @Override
    public String getName() {
      return "MAP";
    }

    @Override
    public ResolvedFunctionSignature resolve(FunctionArgumentsInfo argumentsInfo,
                                             Collection<FunctionResolveException> errors) {
      List<FunctionArgumentInfo> args = argumentsInfo.getArguments();
      // At least one key and value pair is needed, so zero or an odd count is a count error with
      // minimum 2.
      if (args.isEmpty() || args.size() % 2 != 0) {
        errors.add(new FunctionArgumentCountException(2, Integer.MAX_VALUE, args.size()));
        return null;
      }
      Type key = args.get(0).getType();
      Type value = args.get(1).getType();
      // Types fold left pairwise, K = target(target(k1, k2), k3); once one is null it stays null
      // and is reported below.
      for (int i = 2; i < args.size(); i += 2) {
        if (key != null) {
          key = typeConversion.getTargetType(key, args.get(i).getType());
        }
        if (value != null) {
          value = typeConversion.getTargetType(value, args.get(i + 1).getType());
        }
      }
      if (key == null || value == null) {
        errors.add(new FunctionResolveException("no common type of the MAP keys or values"));
        return null;
      }
      // Every key is expected as K and every value as V, so the caller converts each argument to
      // those.
      List<Type> expected = new ArrayList<Type>(args.size());
      for (int i = 0; i < args.size(); i += 2) {
        expected.add(key);
        expected.add(value);
      }
      return new SimpleResolvedFunctionSignature(this, expected,
          BuiltInMapTypeDefinition.getInstance().instantiate(key, value));
    }

    @Override
    public Object invoke(ResolvedFunctionSignature resolvedSig, Object[] args) {
      return doInvoke(args);
    }

    public Map<Object, Object> doInvoke(Object... args) {
      Map<Object, Object> map = new LinkedHashMap<>();
      // i + 1 < length drops an unpaired last argument, though resolve already refuses odd counts.
      for (int i = 0; i + 1 < args.length; i += 2) {
        map.put(args[i], args[i + 1]);
      }
      return map;
    }
  }

  /**
   * The function a CASE expression is evaluated through: its arguments are the compared value
   * (CASE only), then each WHEN and its THEN, then the ELSE. The results convert to one type, the
   * value and the WHENs of a CASE to the type they are compared in, and the WHENs of a WHEN are
   * conditions.
   */
  abstract static class ConditionalFunction extends TypedScalarFunction {
    private final boolean hasValue;

    ConditionalFunction(boolean hasValue) {
      this.hasValue = hasValue;
    }

    @Override
    public ResolvedFunctionSignature resolve(FunctionArgumentsInfo argumentsInfo,
                                             Collection<FunctionResolveException> errors) {
      List<FunctionArgumentInfo> args = argumentsInfo.getArguments();
      // The index of the first WHEN: 1 after CASE's value, 0 for WHEN.
      int first = hasValue ? 1 : 0;
      // After the value there must be an odd count of at least 3 (WHEN, THEN, ELSE and more
      // pairs), so the ELSE is always an argument; CASE takes 4 or 6 but never 5.
      if (args.size() < first + 3 || (args.size() - first) % 2 == 0) {
        errors.add(new FunctionArgumentCountException(first + 3, Integer.MAX_VALUE, args.size()));
        return null;
      }
      Type compared = hasValue ? args.get(0).getType() : PrimitiveTypes.BOOLEAN;
      // The ELSE seeds the result type, and each THEN then joins it.
      Type result = args.get(args.size() - 1).getType();
      for (int i = first; i < args.size() - 1; i += 2) {
        if (hasValue && compared != null) {
          // The comparison target type is used because the value and the WHENs are compared, not
          // returned.
          compared = typeConversion.getComparisonTargetType(compared, args.get(i).getType());
        }
        if (result != null) {
          result = typeConversion.getTargetType(result, args.get(i + 1).getType());
        }
      }
      if (compared == null || result == null) {
        errors.add(new FunctionResolveException("no common type of the " + getName() + " arguments"));
        return null;
      }
      List<Type> expected = new ArrayList<Type>(args.size());
      if (hasValue) {
        expected.add(compared);
      }
      for (int i = first; i < args.size() - 1; i += 2) {
        Type when = args.get(i).getType();
        // Besides BOOLEAN a VOID condition passes; at invoke its null never matches.
        if (!hasValue && when != PrimitiveTypes.BOOLEAN && when != PrimitiveTypes.VOID) {
          errors.add(new FunctionArgumentTypeException(i, PrimitiveTypes.BOOLEAN, when));
          return null;
        }
        expected.add(compared);
        expected.add(result);
      }
      expected.add(result);
      return new SimpleResolvedFunctionSignature(this, expected, result);
    }

    @Override
    public Object invoke(ResolvedFunctionSignature resolvedSig, Object[] args) {
      int first = hasValue ? 1 : 0;
      for (int i = first; i < args.length - 1; i += 2) {
        boolean match = hasValue
            ? args[0] != null && args[i] != null && sameValue(args[0], args[i])
            : Boolean.TRUE.equals(args[i]);
        if (match) {
          return args[i + 1];
        }
      }
      // The last argument is the ELSE, taken when nothing matched.
      return args[args.length - 1];
    }

    @SuppressWarnings("unchecked")
    static boolean sameValue(Object a, Object b) {
      // compareTo is used only within one class, since across classes it could throw
      // ClassCastException; otherwise equals decides, so Long 1 and Integer 1 do not match.
      if (a instanceof Comparable && a.getClass() == b.getClass()) {
        return ((Comparable<Object>) a).compareTo(b) == 0;
      }
      return a.equals(b);
    }
  }

  /**
   * CASE value WHEN w THEN r ... ELSE e END.
   */
  public static class CASE extends ConditionalFunction {
    public CASE() {
      super(true);
    }

    @Override
    public String getName() {
      return "CASE";
    }
  }

  /**
   * DECODE(value, search, result, ..., default), as CASE value WHEN search THEN result ... ELSE
   * default END; the compiler writes it for the rows a subquery gives (SubQueries2DataOp).
   */
  public static class DECODE extends ConditionalFunction {
    public DECODE() {
      // Same as CASE; only the name differs.
      super(true);
    }

    @Override
    public String getName() {
      return "DECODE";
    }
  }

  /**
   * CASE WHEN condition THEN r ... ELSE e END.
   */
  public static class WHEN extends ConditionalFunction {
    public WHEN() {
      super(false);
    }

    @Override
    public String getName() {
      return "WHEN";
    }
  }
}
