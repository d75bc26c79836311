/*
 * Performs a reduce-side inner join of two tables on their first column, which must be
 * LongWritable. The mapper tags each record 1 or 2 by its source table and emits a key of join
 * value and tag. Partitioning and grouping use only the join value, while sorting also orders by
 * tag, so within one reduce group every table-1 row arrives before any table-2 row. The reducer
 * buffers the table-1 rows and writes one joined record for each pairing with a table-2 row.
 */
package com.aliyun.odps.mapreduce.examples;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.io.WritableComparable;
import com.aliyun.odps.io.WritableComparator;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.Partitioner;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Join {

	public static final Log LOG = LogFactory.getLog(Join.class);

	public static class JoinPartitioner extends Partitioner<Tuple, Tuple> {

		@Override
		public int getPartition(Tuple key, Tuple value, int numPartitions) {
			// Masking the sign bit keeps the result non-negative. For example, a hash of -7
			// becomes 2147483641, which with 4 partitions gives 1.
			return (key.get(0).hashCode() & Integer.MAX_VALUE) % numPartitions;
		}

	}

	/**
	 * Sorts keys by join value, then by tag. Both key fields must be LongWritable.
	 */
	public static class MyMapperComparator extends WritableComparator {

		public MyMapperComparator() {
			super(Tuple.class, true);
		}

		@Override
		public int compare(WritableComparable a, WritableComparable b) {
			Tuple key1 = (Tuple) a;
			Tuple key2 = (Tuple) b;

			long a1 = ((LongWritable) key1.get(0)).get();
			long a2 = ((LongWritable) key2.get(0)).get();

			long b1 = ((LongWritable) key1.get(1)).get();
			long b2 = ((LongWritable) key2.get(1)).get();

			if (a1 == a2) {
				if (b1 == b2) {
					return 0;
				} else {
					return b1 < b2 ? -1 : 1;
                }
			} else {
				return a1 < a2 ? -1 : 1;
            }
		}
	}

	/**
	 * Keys with equal join values form one reduce group regardless of tag, so rows from both
	 * tables reach the same reduce call.
	 */
	public static class MyGroupingComparator extends WritableComparator {

		public MyGroupingComparator() {
			super(Tuple.class, true);
		}

		@Override
		public int compare(WritableComparable a, WritableComparable b) {
			Tuple key1 = (Tuple) a;
			Tuple key2 = (Tuple) b;
			long a1 = ((LongWritable) key1.get(0)).get();
			long a2 = ((LongWritable) key2.get(0)).get();

			if (a1 == a2) {
				return 0;
			} else {
				return a1 < a2 ? -1 : 1;
            }
		}
	}

	public static class JoinMapper extends Mapper<Tuple, Tuple> {

		/**
		 * Reused across map calls; both fields are overwritten each time.
		 */
		private Tuple mapkey = new Tuple(2);
		private Tuple mapvalue = new Tuple();
		private String tablename2 = null;

		protected void setup(MapContext<Tuple, Tuple> context)
				throws java.io.IOException, InterruptedException {
			super.setup(context);
			tablename2 = context.getConfiguration().get("tablename2");
		}

		public void map(LongWritable recordNum, Record record,
				MapContext<Tuple, Tuple> context) throws java.io.IOException,
				InterruptedException {
			// A record from any table not named tablename2 keeps tag 1, including when the setting
			// is absent.
			LongWritable tag = new LongWritable(1);

			if (context.getInputTableInfo().getTableName().equals(tablename2)) {
				tag.set(2);
			}

			mapkey.set(0, record.get(0));
			mapkey.set(1, tag);

			// Clearing is required because mapvalue is reused. The value holds the tag followed by
			// columns 1 onward, leaving out the join column.
			mapvalue.clear();
			mapvalue.append(tag);
			for (int i = 1; i < record.size(); i++) {
				mapvalue.append(record.get(i));
			}

			LOG.info("map key: " + mapkey.toString() + "\n");
			LOG.info("map valure: " + mapvalue.toString() + "\n");

			context.write(mapkey, mapvalue);
		}
	}

	public static class JoinReducer extends Reducer<Tuple, Tuple> {

		/**
		 * A single output record, created in setup and overwritten for every write.
		 */
		private Record result = null;

		@Override
		public void setup(ReduceContext<Tuple, Tuple> context)
				throws IOException, InterruptedException {
			result = context.createOutputRecord();
		}

		@Override
		public void reduce(Tuple key, Iterable<Tuple> values,
				ReduceContext<Tuple, Tuple> context) throws IOException,
				InterruptedException {
			LongWritable key_ = (LongWritable) key.get(0);

			LOG.info("key: " + key_);

			List<Tuple> left = new ArrayList<Tuple>();

			for (Tuple value : values) {
				LOG.info("value: " + value);

				// A table-1 row is buffered. Because of the sort order, all such rows are buffered
				// before the first table-2 row of the group. Rows with no match in the other table
				// produce no output.
				if (((LongWritable) value.get(0)).get() == 1) {
					left.add(new Tuple(value, false));
				} else {
					LOG.info("reduce list1: " + left.toString());

					for (Tuple left1 : left) {
						// Output layout is: join key, then the left row's columns after its tag,
						// then the right row's columns after its tag. For example, key 5 with left
						// (1,a,b) and right (2,c) gives 5,a,b,c.
						int j = 0;
						result.set(j++, key_);
						for (int i = 1; i < left1.size(); i++) {
							result.set(j++, left1.get(i));
						}
						for (int i = 1; i < value.size(); i++) {
							result.set(j++, value.get(i));
						}
						context.write(result);
					}
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Usage: Join <input table1> <input table2> <out>");
			System.exit(2);
		}

		JobConf job = new JobConf();

		job.setMapperClass(JoinMapper.class);
		job.setReducerClass(JoinReducer.class);
		job.setPartitionerClass(JoinPartitioner.class);
		job.setMapOutputKeyClass(Tuple.class);
		job.setMapOutputValueClass(Tuple.class);
		job.setOutputKeyComparatorClass(MyMapperComparator.class);
		job.setOutputValueGroupingComparator(MyGroupingComparator.class);

		// The mapper compares each input table's name against this value to assign tag 2.
		job.set("tablename2", args[1]);

		TableInputFormat.addInput(new TableInfo(args[0]), job);
		TableInputFormat.addInput(new TableInfo(args[1]), job);
		TableOutputFormat.addOutput(new TableInfo(args[2]), job);

		JobClient.runJob(job);
	}
}
