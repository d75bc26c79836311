package com.aliyun.odps.zorder.serializer;

import com.aliyun.odps.zorder.BitsCalculator;

import java.util.Map;
import java.util.TreeMap;

/**
 * A typed dictionary builder that builds representation based on {@link TreeMap}
 * @param <T> type of the items in the dictionary
 */
class TypedDictionaryImpl<T> implements TypedDictionary {

    /**
     * Add an item to dictionary.
     *
     * <p>Caution: must stop adding new items to dictionary after get() or getMaxBits() is called,
     * or an exception is thrown.
     *
     * @param item item to be added
     */
    @Override
    @SuppressWarnings("unchecked")
    public void add(Object item) {
        // Codes are fixed at the first get() or getMaxBits(), so later items could not be
        // numbered.
        if (isReady) {
            throw new RuntimeException("Cannot add new item!");
        }
        if (item != null) {
            // Duplicates collapse into one key; the placeholder 0 is overwritten once codes are
            // assigned.
            dictionary.put((T) item, 0L);
        } else if (!hasNullValue) {
            hasNullValue = true;
        }
    }

    /**
     * Get `long` representation of given item.
     *
     * <p>Caution: must not be called before all calls to add() are finished.
     *
     * @param item item to be converted
     * @return nonnegative integer representation of this item
     * @throws IllegalArgumentException if `item` is null and no null item is in dictionary
     */
    @Override
    public long get(Object item) {
        // make sure items are sorted first
        ensureSorted();

        if (item != null) {
            // Unboxing throws NullPointerException for an item never added, since the map returns
            // null for it.
            return dictionary.get(item);
        } else if (hasNullValue) {
            return 0;
        } else {
            throw new IllegalArgumentException(
                    "input key is null but no null value is in dictionary!");
        }
    }

    /**
     * Get max bits required to represent a `long` value in current dictionary,
     * which equals to max bitLength(index) of each element in the dictionary
     *
     * <p>Caution: must not be called before all calls to add() are finished.
     *
     * @return max bit number required to represent all items in dictionary
     */
    @Override
    public int getMaxBits() {
        // make sure items are sorted first
        ensureSorted();

        int entryCount = dictionary.size() + (hasNullValue? 1 : 0);
        // Codes run from 0 to entryCount - 1; for example null plus three items gives codes 0 to
        // 3. An empty dictionary passes -1 as the upper bound.
        return BitsCalculator.calculate(0, entryCount - 1);
    }

    /**
     * Get presence of "null" item in current dictionary
     *
     * <p>Caution: must not be called before all calls to add() are finished.
     *
     * @return `true` if "null" item is in dictionary
     */
    @Override
    public boolean hasNull() {
        return hasNullValue;
    }

    /**
     * make sure items in dictionary are sorted
     */
    private void ensureSorted() {
        if (isReady) { return; }
        // write order i to dictionary
        long i = hasNullValue ? 1L : 0L;
        // TreeMap iterates keys in ascending natural order, so codes follow item order; with null
        // present, items a, b become 1, 2.
        for (T key : dictionary.keySet()) {
            // Replacing a value for an existing key does not change the map's structure, so this
            // is allowed while iterating its key set.
            dictionary.replace(key, i++);
        }
        isReady = true;
    }

    private boolean isReady = false;
    private boolean hasNullValue = false;
    private Map<T, Long> dictionary = new TreeMap<>();
}
