/*
 * Maps cluster-center keys to partition numbers and serializes the map to and from fastjson JSON.
 * WriteNonStringKeyAsString writes each Long key as a JSON string. fromJson turns the keys back
 * into Longs through the field's Map<Long, Long> type.
 */
package com.alibaba.proxima2.ce.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * <pre>
 * 聚类中心与分片的映射关系
 *
 * </pre>
 */
@Data
public class ClusterPartitionMap {

    private Map<Long, Long> partitionMap = new HashMap<>();

    public ClusterPartitionMap() {
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this, SerializerFeature.WriteNonStringKeyAsString);
    }

    public static ClusterPartitionMap fromJson(String json) {
        return JSON.parseObject(json, ClusterPartitionMap.class);
    }

    /**
     * The long is boxed to Long for the lookup. A center that is not in the map returns null.
     */
    public Long getPartitionByCenter(long centerKey) {
        return partitionMap.get(centerKey);
    }

    /**
     * Demo: centers 3 and 30 both map to partition 3. It prints the JSON, with keys written as "3"
     * and "30", then the object parsed back from it.
     */
    public static void main(String[] args) {
        ClusterPartitionMap map = new ClusterPartitionMap();
        map.getPartitionMap().put(3L, 3L);
        map.getPartitionMap().put(30L, 3L);
        System.out.println(map.toString());
        System.out.println(ClusterPartitionMap.fromJson(map.toString()));
    }
}
