/*
 * Enumerates the supported index algorithms, each pairing a lowercase short name from the config
 * with the searcher and builder component names for that algorithm. get resolves a short name by
 * linear scan and exact, case-sensitive match. For example, "hnsw" yields HNSW, while "HNSW" or
 * null throws PARAMETER_FORMAT_ERROR.
 */
package com.alibaba.proxima2.ce.common;

public enum AlgoModelEnum {

    HC("hc", "ClusteringSearcher", "ClusteringBuilder"),
    HNSW("hnsw", "HnswSearcher", "HnswBuilder"),
    SSG("ssg", "SsgSearcher", "SsgBuilder"),
    GC("gc", "GcSearcher", "GraphClusteringBuilder"),
    LINEAR("linear", "LinearSearcher", "LinearBuilder"),
    QC("qc", "QcSearcher", "QcBuilder");

    private String sn;
    private String searcherName;
    private String builderName;

    AlgoModelEnum(String sn, String searcherName, String builderName) {
        this.sn = sn;
        this.searcherName = searcherName;
        this.builderName = builderName;
    }

    public static AlgoModelEnum get(String sn) throws ProximaCEException {
        for (AlgoModelEnum e : values()) {
            if (e.getSn().equals(sn)) {
                return e;
            }
        }
        throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
                String.format("invalid algo model param: %s", sn));
    }

    public String getSn() {
        return sn;
    }

    public String getSearcherName() {
        return searcherName;
    }

    public String getBuilderName() {
        return builderName;
    }

}
