/*
 * Splits an operator metric id into an operator name, a sub-node name and a property, and orders
 * metrics by those three parts. The constructor parses the id once. The setters can later change
 * the parts without touching the id, while equality and hashing look only at the id. The value map
 * holds IOStatusInfo entries keyed by statistic names such as inner_time_ms and output_count,
 * which OperatorMetric reads.
 */
package com.aliyun.odps.studio.job.info;

import com.aliyun.odps.studio.component.util.StringUtil;

import java.util.Map;

public class MetricInfo implements Comparable<MetricInfo> {
    /**
     * This is a regex for a literal dot, since String.split takes a pattern; an unescaped dot
     * would match every character.
     */
    public static final String PROPERTY_SEPARATOR = "\\.";
    public static final String SUB_NODE_SEPARATOR = "#";
    public static final String INNER_TIME_MS = "inner_time_ms";
    public static final String OUTPUT_COUNT = "output_count";
    private String metricId;
    private String opName;
    private String subName;
    private String property;
    private Map<String, IOStatusInfo> value;


    /**
     * Parsing runs before the id is stored. A blank id leaves opName, subName and property null.
     */
    public MetricInfo(String metricId) {
        parseMetricsId(metricId);
        this.metricId = metricId;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getMetricId() {
        return metricId;
    }

    public void setMetricId(String metricId) {
        this.metricId = metricId;
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public Map<String, IOStatusInfo> getValue() {
        return value;
    }

    public void setValue(Map<String, IOStatusInfo> value) {
        this.value = value;
    }

    @Override
    public int compareTo(MetricInfo o) {
        int opNameCompare = opName.compareTo(o.opName);
        if (opNameCompare != 0) {
            return opNameCompare;
        }
        // Sub names that both parse as integers compare by value, so "10" sorts after "2". If
        // either fails to parse, the string comparison stands, so "10" sorts before "2".
        int subNameCompare = subName.compareTo(o.subName);
        try {
            Integer subNum = Integer.valueOf(subName);
            Integer oSubNum = Integer.valueOf(o.subName);
            subNameCompare = subNum.compareTo(oSubNum);
        } catch (Exception e) {
            // non-numeric sub names keep the string comparison
        }
        if (subNameCompare != 0) {
            return subNameCompare;
        }
        return property.compareTo(o.property);
    }

    @Override
    public int hashCode() {
        return metricId.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MetricInfo)) {
            return false;
        }
        return metricId.equalsIgnoreCase(((MetricInfo) o).getMetricId());
    }

    /**
     * For example, "Join1#2.inner_time_ms" splits on the dot into "Join1#2" and "inner_time_ms",
     * then on # into opName "Join1" and subName "2". With no dot the property is "", and with no #
     * the subName is "". Only the first two dot parts are used, so "a.b.c" yields property "b".
     */
    private void parseMetricsId(String metricId) {
        if (StringUtil.isNotBlank(metricId)) {
            String[] propertyArray = metricId.split(PROPERTY_SEPARATOR);
            property = propertyArray.length <= 1 ? "" : propertyArray[1];
            String[] subNodeArray = propertyArray[0].split(SUB_NODE_SEPARATOR);
            opName = subNodeArray[0];
            subName = subNodeArray.length <= 1 ? "" : subNodeArray[1];
        }
    }
}
