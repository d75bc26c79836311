package com.aliyun.odps.mapreduce.examples.terasort;

import com.aliyun.odps.Record;
import com.aliyun.odps.cache.DistributedCache;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.Partitioner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Range partitioner of TeraSort: the sampled keys (first column of the cache table named by
 * "resource.partition.name", as TeraSample writes it) are sorted, and numPartitions - 1 of them,
 * evenly spaced, split the key range, so that the reduce outputs in task order are globally
 * sorted.
 */
public class TeraPartitioner extends Partitioner<Text, Text> {

    private Text[] splitPoints = new Text[0];

    @Override
    public void configure(JobConf job) {
        List<Text> samples = new ArrayList<Text>();
        try {
            for (Record r : DistributedCache.readCacheTable(job.get("resource.partition.name"))) {
                samples.add(new Text((Text) r.get(0)));
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("can't read partition list", e);
        }
        Collections.sort(samples);
        int numPartitions = job.getNumReduceTasks();
        // With no samples or fewer than two reducers, splitPoints stays empty and every key goes
        // to partition 0.
        if (samples.isEmpty() || numPartitions < 2) {
            return;
        }
        splitPoints = new Text[numPartitions - 1];
        // E.g. 12 samples and 3 partitions: step 4, so the split points are at indices 4 and 8.
        float step = (float) samples.size() / numPartitions;
        for (int i = 1; i < numPartitions; i++) {
            // The clamp is needed when rounding reaches the end, e.g. 1 sample and 2 partitions
            // gives round(0.5) = 1; repeated samples give equal split points, and the ranges
            // between them stay empty.
            splitPoints[i - 1] = samples.get(Math.min(Math.round(step * i), samples.size() - 1));
        }
    }

    /** The number of split points not greater than the key. */
    @Override
    public int getPartition(Text key, Text value, int numPartitions) {
        int pos = Arrays.binarySearch(splitPoints, key);
        // An exact match goes to the next partition, so a key equal to a split point starts the
        // next range; a miss gives its insertion point.
        int partition = pos >= 0 ? pos + 1 : -pos - 1;
        // Clamped for a caller whose partition count is lower than the reducer count read in
        // configure.
        return Math.min(partition, numPartitions - 1);
    }
}
