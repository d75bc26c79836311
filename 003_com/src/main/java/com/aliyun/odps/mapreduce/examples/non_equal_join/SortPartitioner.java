/*
 * Range-partitions Text keys using sampled keys read from a cache table, so lower reducers receive
 * lower keys. configure sorts the samples, picks evenly spaced split points and builds a trie of
 * depth two over their first bytes; getPartition walks the trie to a leaf holding a narrow range
 * of split points and scans that range. configure has to run before getPartition, which uses the
 * trie it builds.
 */
package com.aliyun.odps.mapreduce.examples.non_equal_join;

import com.aliyun.odps.Record;
import com.aliyun.odps.cache.DistributedCache;
import com.aliyun.odps.io.RawComparator;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.Partitioner;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SortPartitioner extends Partitioner<Text, Tuple> {
  private static final Logger LOG = LoggerFactory.getLogger(SortPartitioner.class);
  private TrieNode trie;
  private Text[] splitPoints;
  private JobConf job;
  private ArrayList<Text> records;

  public SortPartitioner() {
    records = new ArrayList<Text>();
  }

  abstract static class TrieNode {
    private int level;

    TrieNode(int level) {
      this.level = level;
    }

    abstract int findPartition(Text key);

    abstract void print(PrintStream strm) throws IOException;

    int getLevel() {
      return level;
    }
  }

  static class InnerTrieNode extends TrieNode {
    private TrieNode[] child = new TrieNode[256];

    InnerTrieNode(int level) {
      super(level);
    }

    /**
     * Picks a child by the key's byte at this node's depth, masked to 0..255; a key with no byte
     * at that depth goes to child 0.
     */
    int findPartition(Text key) {
      int level = getLevel();
      if (key.getLength() <= level) {
        return child[0].findPartition(key);
      }
      return child[key.getBytes()[level] & 0xff].findPartition(key);
    }

    void setChild(int idx, TrieNode child) {
      this.child[idx] = child;
    }

    void print(PrintStream strm) throws IOException {
      for (int ch = 0; ch < 255; ++ch) {
        for (int i = 0; i < 2 * getLevel(); ++i) {
          strm.print(' ');
        }
        strm.print(ch);
        strm.println(" ->");
        if (child[ch] != null) {
          child[ch].print(strm);
        }
      }
    }
  }

  static class LeafTrieNode extends TrieNode {
    int lower;
    int upper;
    Text[] splitPoints;

    LeafTrieNode(int level, Text[] splitPoints, int lower, int upper) {
      super(level);
      this.splitPoints = splitPoints;
      this.lower = lower;
      this.upper = upper;
    }

    /**
     * Returns the first index in [lower, upper) whose split point is at or above the key, or upper
     * if none is, so a key equal to split point i lands in partition i.
     */
    int findPartition(Text key) {
      for (int i = lower; i < upper; ++i) {
        if (splitPoints[i].compareTo(key) >= 0) {
          return i;
        }
      }
      return upper;
    }

    void print(PrintStream strm) throws IOException {
      for (int i = 0; i < 2 * getLevel(); ++i) {
        strm.print(' ');
      }
      strm.print(lower);
      strm.print(", ");
      strm.println(upper);
    }
  }


  /**
   * Builds a node for split points [lower, upper) that share prefix. At maxDepth, or with no split
   * points left, it returns a leaf; otherwise each child gets the run of sorted split points that
   * belongs under its next byte, found by advancing currentBound past splits below the prefix
   * followed by byte ch + 1.
   */
  private static TrieNode buildTrie(Text[] split, int lower, int upper,
                                    Text prefix, int maxDepth) {
    int depth = prefix.getLength();
    if (depth >= maxDepth || lower == upper) {
      return new LeafTrieNode(depth, split, lower, upper);
    }

    InnerTrieNode result = new InnerTrieNode(depth);

    Text trial = new Text(prefix);
    // append an extra byte on to the prefix

    trial.append(new byte[1], 0, 1);
    int currentBound = lower;
    for (int ch = 0; ch < 255; ++ch) {
      trial.getBytes()[depth] = (byte) (ch + 1);
      lower = currentBound;
      while (currentBound < upper) {
        if (split[currentBound].compareTo(trial) >= 0) {
          break;
        }
        currentBound += 1;
      }
      trial.getBytes()[depth] = (byte) ch;
      result.child[ch] = buildTrie(split, lower, currentBound, trial, maxDepth);
    }
    // pick up the rest
    trial.getBytes()[depth] = 127;
    result.child[255] = buildTrie(split, currentBound, upper, trial, maxDepth);

    return result;
  }

  public void configure(JobConf job) {
    this.job = job;
    try {
      // lookup the cache table which contains the sampled keys.
      String resourcePartitionName = this.job.get("resource.partition.name");
      LOG.info("Cache Sample: " + resourcePartitionName);

      Iterable<Record> iter = DistributedCache.readCacheTable(resourcePartitionName);
      for (Record cur : iter) {
        records.add(new Text((Text) cur.get(0)));
      }
      LOG.info("keys count = " + records.size());

      RawComparator comparator = this.job.getOutputKeyComparator();
      Collections.sort(records, comparator);

      // With numPartitions reducers there are numPartitions - 1 split points at sample ranks
      // round(stepSize * i): with distinct samples, 10 samples and 4 reducers give stepSize 2.5
      // and ranks 3, 5 and 8. One reducer gives no split points and a single leaf that returns 0.
      int numPartitions = this.job.getNumReduceTasks();
      splitPoints = new Text[numPartitions - 1];

      // 按照排好序的key样本, 计算每个partition的分界点.
      float stepSize = (float) records.size() / (float) numPartitions;
      LOG.info("NumPartitions: " + numPartitions + ", StepSize: " + stepSize);
      int last = 0;
      for (int i = 1; i < numPartitions; ++i) {
        int k = Math.round(stepSize * i);
        // Skips samples equal to the previous split so splits stay distinct. When the samples run
        // out, the remaining splits are dropped and the higher partitions receive no keys.
        while (k < records.size() && comparator.compare(records.get(last), records.get(k)) == 0) {
          ++k;
        }
        if (k >= records.size()) {
          splitPoints = Arrays.copyOf(splitPoints, i - 1);
          break;
        }

        splitPoints[i - 1] = records.get(k);
        last = k;
      }

      // Depth 2 means the trie looks at no more than the first two key bytes before a leaf scan.
      trie = buildTrie(splitPoints, 0, splitPoints.length, new Text(), 2);
    } catch (IOException ie) {
      throw new IllegalArgumentException("can't read paritions file", ie);
    }
  }

  /**
   * numPartitions is not consulted; the result ranges from 0 to the number of split points kept.
   */
  @Override
  public int getPartition(Text key, Tuple value, int numPartitions) {
    return trie.findPartition(key);
  }
}
