/*
 * Typed keys for DataHolder. Each key gets a unique index from a static atomic counter and
 * registers itself in allKeys when it is built. A key built with a group is also added to that
 * group's set in allPersistKeys. Keys are never removed from either registry. Equality is by
 * identity and the hash is the index, so two keys created with the same name are still distinct.
 */
package com.aliyun.odps.studio.component.model;

import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;

import org.jetbrains.annotations.NotNull;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Key<T> {

    /**
     * 统计所有key，方便调试场景查看
     */
    private static final AtomicInteger internalIncrementalKeyCounter = new AtomicInteger(0);
    /**
     * Maps each key's index to the key; listAllKeys reads from it.
     */
    private static final ConcurrentHashMap<Integer, Key> allKeys = new ConcurrentHashMap<>();
    /**
     * Maps a persist group name to the keys created with that group; keys made with a null group
     * are never added.
     */
    private static final ConcurrentHashMap<String, Set<Key>> allPersistKeys = new ConcurrentHashMap<>();

    /**
     * key的递增索引，所有的key都是单例模式获取的，因此用int可以等价的替代hashCode，计算时可以省去计算hashcode的时刻
     */
    private final int keyIndex = internalIncrementalKeyCounter.getAndIncrement();

    /**
     * key的名字，不用实际上的名字，实际只使用index
     */
    private final String keyName;

    /**
     * 取值时，得不到值时，默认返回的值
     */
    private T defaultValue;

    /**
     * 要持久化时所在的组，null则不需要保存到配置文件里面
     */
    private String persistGroup;

    /**
     * @param keyName
     * @param group   <p>{@link #create(String, String)}</p>
     */
    private Key(String keyName, String group) {
        this.keyName = keyName;
        allKeys.put(keyIndex, this);
        persistGroup = group;
        if (group != null) {
            // The set for a group is created when the first key of that group is built, and later
            // keys of the group reuse it.
            Set<Key> thisGroupKeys = allPersistKeys.get(group);
            if (thisGroupKeys == null) {
                thisGroupKeys = CollectionsUtil.newHashSet();
                allPersistKeys.put(group, thisGroupKeys);
            }
            thisGroupKeys.add(this);
        }
    }

    /**
     * 获取key实例
     *
     * @param keyName key的名字，不可重复，实际上只通过index来存取数据
     * @param <T>     key所保存的值的类型
     * @return key 所创建的实例
     */
    public static <T> Key<T> create(@NotNull String keyName) {
        return new Key<T>(keyName, null);
    }

    /**
     * 获取key实例
     *
     * @param keyName   key的名字，不可重复，实际上只通过index来存取数据
     * @param <T>       key所保存的值的类型
     * @param saveGroup 持久化文件的组，用来区分保存时的文件分类，如果为null则不参与持久化
     * @return key 所创建的实例
     */
    public static <T> Key<T> create(@NotNull String keyName, String saveGroup) {
        return new Key<T>(keyName, saveGroup);
    }

    /**
     * Passes every registered key to StringUtil.join with a newline separator; each key's toString
     * gives text such as "Key(name=foo, index=3)".
     */
    public static String listAllKeys() {
        return StringUtil.join("\n", allKeys.values());
    }

    public String getKeyName() {
        return keyName;
    }

    /**
     * The default is held on the key, so it is shared by every holder that reads this key;
     * MapBackedDataHolder returns it when no value is stored.
     */
    public void setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public String getPersistGroup() {
        return persistGroup;
    }

    /**
     * Final, so subclasses cannot change the index that MapBackedDataHolder uses as its map key.
     */
    @Override
    public final int hashCode() {
        return keyIndex;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this;
    }

    @Override
    public String toString() {
        return String.format("Key(name=%s, index=%d)", keyName, keyIndex);
    }
}
