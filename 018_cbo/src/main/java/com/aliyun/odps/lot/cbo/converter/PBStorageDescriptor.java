/*
 * Adapts a protobuf storage descriptor to the compiler's StorageDescriptor interface. The
 * constructor copies the key-value parameters of the descriptor and of its serde info into ordered
 * maps once. Columns, sort columns and bucket orders are instead lazy views that wrap protobuf
 * entries in the nested PBColumn and PBOrder adapters on each access. Unset optional string fields
 * read as null, not as the protobuf default.
 */
package com.aliyun.odps.lot.cbo.converter;

import alsario.odps.ColumnDescriptionProtos;
import alsario.odps.KeyValuePropertyProtos;
import alsario.odps.StorageDescriptorProtos;

import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.Order;
import com.aliyun.odps.compiler.meta.ResourceReference;
import com.aliyun.odps.compiler.meta.SerDeInfo;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.type.Type;
import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PBStorageDescriptor implements StorageDescriptor {

    StorageDescriptorProtos.StorageDescriptor pb;
    PBSerDeInfo serDe;
    /**
     * The constructor replaces this initial map with the result of loadParameters.
     */
    Map<String, String> params = new LinkedHashMap<>();

    public PBStorageDescriptor(StorageDescriptorProtos.StorageDescriptor pb) {
        this.pb = pb;
        this.serDe = new PBSerDeInfo(pb.getSerdeInfo());
        this.params = loadParameters(pb.getParametersList());
    }

    @Override
    public List<Column> getColumns() {
        // Lists.transform returns a view, so each get builds a new PBColumn and nothing is cached.
        return Lists.transform(pb.getColsList(), PBColumn::new);
    }

    @Override
    public String getLocation() {
        return pb.hasLocation() ? pb.getLocation() : null;
    }

    @Override
    public String getInputFormat() {
        return pb.hasInputFormat() ? pb.getInputFormat() : null;
    }

    @Override
    public String getOutputFormat() {
        return pb.hasOutputFormat() ? pb.getOutputFormat() : null;
    }

    @Override
    public SerDeInfo getSerDeInfo() {
        return serDe;
    }

    @Override
    public List<String> getBucketColumns() {
        return pb.getBucketColsList();
    }

    @Override
    public List<Order.OrderType> getBucketColumnOrders() {
        // Order codes are ints: 1 maps to ASC, and every other value, 0 included, maps to DESC.
        return Lists.transform(
                pb.getBucketColOrdersList(),
                order -> order == 1 ? Order.OrderType.ASC : Order.OrderType.DESC);
    }

    @Override
    public int getBucketCount() {
        return pb.getNumBuckets();
    }

    @Override
    public List<Order> getSortColumns() {
        return Lists.transform(pb.getSortColsList(), PBOrder::new);
    }

    @Override
    public Map<String, String> getParameters() {
        return params;
    }

    /**
     * LinkedHashMap keeps the keys in protobuf order. When a key repeats, the later value replaces
     * the earlier one, and the key keeps its first position.
     */
    static Map<String, String> loadParameters(List<KeyValuePropertyProtos.KeyValueProperty> pbProps) {
        Map<String, String> params = new LinkedHashMap<>(pbProps.size());
        pbProps.forEach(kv -> {
            String s = params.put(kv.getKey(), kv.getValue());
        });
        return params;
    }

    static class PBOrder implements Order {
        StorageDescriptorProtos.StorageDescriptor.Order pb;

        PBOrder(StorageDescriptorProtos.StorageDescriptor.Order pb) {
            this.pb = pb;
        }

        @Override
        public String getColumnName() {
            return pb.getCol();
        }

        @Override
        public OrderType getOrderType() {
            // Same rule as getBucketColumnOrders: only 1 means ascending.
            return pb.getOrder() == 1 ? OrderType.ASC : OrderType.DESC;
        }
    }

    static class PBSerDeInfo implements SerDeInfo {

        StorageDescriptorProtos.SerDeInfo pb;
        Map<String, String> params;

        PBSerDeInfo(StorageDescriptorProtos.SerDeInfo pb) {
            this.pb = pb;
            this.params = loadParameters(pb.getParametersList());
        }

        @Override
        public String getSerializationLib() {
            return pb.hasSerializationLib() ? pb.getSerializationLib() : null;
        }

        @Override
        public Map<String, String> getParameters() {
            return params;
        }

        public List<ResourceReference> getResources() {
            return null;
        }
    }

    static class PBColumn implements Column {
        ColumnDescriptionProtos.ColumnDescription pb;

        PBColumn(ColumnDescriptionProtos.ColumnDescription pb) {
            this.pb = pb;
        }

        @Override
        public String getName() {
            return pb.getName();
        }

        @Override
        public Type getType() {
            // The type is converted again from the protobuf type info on every call.
            return ConvertUtils.convertType(pb.getTypeInfo());
        }

        public String getComment() {
            return pb.hasComment() ? pb.getComment() : null;
        }

        @Override
        public boolean isNullable() {
            return pb.getNullable();
        }

        @Override
        public String getDefaultValue() {
            // Unlike the optional string getters above, this has no presence check and returns
            // whatever the protobuf getter gives.
            return pb.getDefaultValue();
        }
    }

}
