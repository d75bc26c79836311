package com.aliyun.odps.zorder.serializer;

/**
 * Interface of a model that represents, and serializes input values
 */
public interface TypedDictionary {

    /**
     * Add an item to dictionary.
     *
     * <p>Caution: must stop adding new items to dictionary after get() or getMaxBits() is called,
     * or an exception is thrown.
     *
     * @param item item to be added
     */
    public void add(Object item);

    /**
     * Get `long` representation of given item.
     *
     * <p>Caution: must not be called before all calls to add() are finished.
     *
     * @param item item to be converted
     * @return nonnegative integer representation of this item
     * @throws IllegalArgumentException if `item` is null and no null item is in dictionary
     */
    public long get(Object item);

    /**
     * Get max bits required to represent a `long` value in current dictionary,
     * which equals to max bitLength(index) of each element in the dictionary
     *
     * <p>Caution: must not be called before all calls to add() are finished.
     *
     * @return max bit number required to represent all items in dictionary
     */
    public int getMaxBits();

    /**
     * Get presence of "null" item in current dictionary
     *
     * <p>Caution: must not be called before all calls to add() are finished.
     *
     * @return `true` if "null" item is in dictionary
     */
    public boolean hasNull();

    /**
     * Create an instance by type name.
     *
     * @param type type name
     * @return new instance of dictionary builder
     */
    public static TypedDictionary createInstance(String type) {
        // All three supported types share one implementation; the type parameter is erased at
        // runtime, so type only selects which names are accepted, and items of other classes are
        // not rejected here.
        if ("string".equals(type)) {
            return new TypedDictionaryImpl<String>();
        }
        if ("bigint".equals(type)) {
            return new TypedDictionaryImpl<Long>();
        }
        if ("double".equals(type)) {
            return new TypedDictionaryImpl<Double>();
        }
        // Any other name, including null, fails here, since each comparison is called on the
        // literal and never on type.
        throw new IllegalArgumentException("Unsupported type: " + type);
    }
}
