/*
 * Holds a shard layout built from a Hive metastore shard: the shard count and the distribute and
 * sort columns, plus an optional hub lifecycle.
 */
package com.aliyun.odps.meta.model;

import java.util.List;

public class Shard implements com.aliyun.odps.compiler.meta.Shard {
    Long hubLifecycle;
    Long shardNum;
    List<String> distributeCols;
    List<String> sortCols;

    public long getHubLifecycle() {
        // Returns -1 when no lifecycle was set; create never sets one, so shards built by create
        // always report -1.
        if (hubLifecycle == null) {
            return -1;
        } else {
            return hubLifecycle;
        }
    }

    public long getShardNum() {
        return shardNum;
    }

    public List<String> getDistributeCols() {
        return distributeCols;
    }

    public List<String> getSortCols() {
        return sortCols;
    }


    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Shard{");
        sb.append("hubLifecycle=").append(hubLifecycle);
        sb.append(", shardNum=").append(shardNum);
        sb.append(", distributeCols=").append(distributeCols);
        sb.append(", sortCols=").append(sortCols);
        sb.append('}');
        return sb.toString();
    }

    public static Shard create(MetaManagerContext ctx, org.apache.hadoop.hive.metastore.api.Shard shardObj) {
        Shard shard = new Shard();
        // The shard count is the number of ids in the source shard, e.g. three ids give 3.
        shard.shardNum = (long) shardObj.getIdsSize();
        shard.distributeCols = shardObj.getDistributeCols();
        shard.sortCols = shardObj.getSortCols();
        return shard;

    }
}
