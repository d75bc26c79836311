/*
 * A HashMap keyed by boxed Integer that adds no behaviour of its own.
 */
package com.aliyun.odps.studio.component.model;

import java.util.HashMap;

public class IntObjectMap<T> extends HashMap<Integer, T> {
}
