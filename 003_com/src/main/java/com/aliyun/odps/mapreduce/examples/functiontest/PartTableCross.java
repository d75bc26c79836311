/*
 * Samples rows from an input table into an output table with one MapReduce job whose mapper is
 * picked by a command-line option. main parses the option and stores the frequency, sample count
 * and split limit in the JobConf. Each mapper reads these back in setup, buffers the rows it
 * chooses as Tuples, and emits them under a NullWritable key only in cleanup. Because the key is
 * constant and one reduce task is set, SamplerReducer sees every mapped tuple in one group, draws
 * a reservoir sample of at most samples.number rows, converts them to the output schema and writes
 * them.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.DataType;
import com.aliyun.odps.FieldSchema;
import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;
import com.aliyun.odps.util.CommonUtils;
import com.aliyun.odps.util.ReflectionUtils;
import com.aliyun.odps.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * cross partitions to sample table, part in column
 **/
public class PartTableCross {

	private static final Logger LOG = Logger.getLogger(PartTableCross.class);
	/**
	 * Configuration keys shared by main and the tasks; the mappers read samples.columns as
	 * comma-separated column indexes.
	 */
	private static final String SAMPLE_FREQ = "samples.frequency";
	private static final String SAMPLE_COLUMNS = "samples.columns";
	private static final String SAMPLE_NUM = "samples.number";

	/**
	 * Ends the process with status 1, so code after any call to it is not reached.
	 */
	static void printUsage() {
		System.out
				.println("Usage: jar com.aliyun.odps.mapreduce.examples.functiontest.PartTableCross "
						+ "<split_option> "
						+ "[project.]in_tbl[:pt=1/ds=2] [project.]out_tbl[:pt=1/ds=2]\n"
						+ "where possible options include:"
						+ "\n\t-splitRandom <double pcnt> <numSamples> <maxsplits> \tSample from random splits at random (general)"
						+ "\n\t-splitSample <numSamples> <maxsplits> \t\t\tSample from first records in splits (random data)"
						+ "\n\t-splitInterval <double pcnt> <maxsplits>]"
						+ "\t\tSample from splits at intervals (sorted data)");
		System.out.println("Example: -splitRandom 0.1 10000 10 " + "inputTableName outputTableName");
		System.exit(1);
	}

	private static void checkFrequency(float frequency) {
		// Values outside [0, 1] are rejected; both 0 and 1 are accepted.
		if (frequency < 0 | frequency > 1) {

			System.err.println("ERROR: frequency should between 0 and 1 instead of " + frequency);
			printUsage();
		}
	}

	private static void checkIsPositive(int number) {
		// Only negative values are rejected; zero passes.
		if (number < 0) {
			System.err.println("ERROR: should be a positive number instead of " + number);
			printUsage();
		}
	}

	/**
	 * Builds a Tuple of only the columns whose indexes appear in columns, in that order; for
	 * example, {"2","0"} gives a two-field tuple of column 2 then column 0. A null columns array
	 * selects every column in schema order. Each entry is parsed with Integer.parseInt, so a
	 * column name instead of a number throws NumberFormatException.
	 */
	static Tuple constructTupleFromSelectedColumns(FieldSchema[] schemas,
			Writable[] fieldValues, String[] columns, Logger logger) throws IOException {
		if (columns == null) {
			columns = new String[schemas.length];
			for (int i = 0; i < columns.length; ++i) {
				columns[i] = String.valueOf(i);
			}
		}
		Tuple record = new Tuple(columns.length);
		int[] columnIndexes = new int[columns.length];
		byte[] types = new byte[columns.length];
		for (int i = 0; i < columns.length; ++i) {
			columnIndexes[i] = Integer.parseInt(columns[i]);
			types[i] = DataType.convertToDataType(schemas[columnIndexes[i]].type);
		}
		// createFileds makes one Writable per requested type, and cloneWritableInto copies each
		// value into it. A null field stays null, and a NullWritable field becomes the shared
		// NullWritable instance.
		Writable[] tmp = CommonUtils.createFileds(types);
		for (int i = 0; i < columnIndexes.length; ++i) {
			if (fieldValues[columnIndexes[i]] != null) {
				if (fieldValues[columnIndexes[i]] instanceof NullWritable) {
					tmp[i] = NullWritable.get();
				} else {
					ReflectionUtils.cloneWritableInto(tmp[i], fieldValues[columnIndexes[i]]);
				}
			} else {
				tmp[i] = null;
			}
		}
		record.set(tmp);
		return record;
	}

	/**
	 * Does the same conversion over every field by position, using schemas for the target types;
	 * fieldValues needs at least schemas.length entries.
	 */
	static Tuple constructTupleBySchema(FieldSchema[] schemas, Writable[] fieldValues, Logger logger)
			throws IOException {
		Tuple record = new Tuple(schemas.length);
		byte[] types = new byte[schemas.length];
		for (int i = 0; i < schemas.length; ++i) {
			types[i] = DataType.convertToDataType(schemas[i].type);
		}
		Writable[] tmp = CommonUtils.createFileds(types);
		for (int i = 0; i < schemas.length; ++i) {
			if (fieldValues[i] != null) {
				if (fieldValues[i] instanceof NullWritable) {
					tmp[i] = NullWritable.get();
				} else {
					ReflectionUtils.cloneWritableInto(tmp[i], fieldValues[i]);
				}
			} else {
				tmp[i] = null;
			}
		}

		record.set(tmp);
		return record;
	}

	/**
	 * Each row passes a coin test with probability freq, and the rows that pass fill a reservoir
	 * of at most numSamples tuples per task.
	 */
	public static class RandomSamplerMapper extends Mapper<NullWritable, Writable> {

		private Logger userLog = null;

		private NullWritable nullWritable = NullWritable.get();
		private ArrayList<Tuple> tuples = new ArrayList<Tuple>();
		private String[] selectedColumnArray = null;
		/**
		 * This is the acceptance probability, and it shrinks while the reservoir is full.
		 */
		private float freq = 1.0f;
		private int numSamples = 0;
		private Random rand = new Random();
		/**
		 * Counts every row this task has seen, including rows that failed the coin test; it is the
		 * denominator for replacement.
		 */
		private int count = 0;

		@Override
		protected void setup(MapContext<NullWritable, Writable> context) throws IOException {
			JobConf configuration = context.getConfiguration();
			String selectedColumns = configuration.get(SAMPLE_COLUMNS, "");
			if (!StringUtils.isNullOrEmpty(selectedColumns)) {
				selectedColumnArray = selectedColumns.split(",");
			}
			this.freq = configuration.getFloat(SAMPLE_FREQ, 1.0f);
			this.numSamples = configuration.getInt(SAMPLE_NUM, 10000);

			try {
				userLog = Logger.getLogger(context.getMapperClass());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		protected void map(LongWritable key, Record eachRecord,
				MapContext<NullWritable, Writable> context) throws IOException {
			++count;
			if (rand.nextDouble() <= freq) {
				if (tuples.size() < numSamples) {
					tuples.add(constructTupleFromSelectedColumns(eachRecord.getFields(),
							eachRecord.getAll(), selectedColumnArray, userLog));
				} else {
					// index is uniform in 1..count, and a slot is replaced only when index falls
					// in 1..numSamples, so with probability numSamples/count. For example, with
					// numSamples 10000 and count 40000 the chance is 1 in 4.
					int index = rand.nextInt(count) + 1;
					if (index <= numSamples) {
						tuples.set(index - 1, constructTupleFromSelectedColumns(
								eachRecord.getFields(), eachRecord.getAll(), selectedColumnArray,
								userLog));
					}
					// Each row accepted after the reservoir is full multiplies freq by (n-1)/n,
					// which is 0.9999 for n = 10000, so later rows pass the coin test less often.
					freq *= ((double) (this.numSamples - 1)) / this.numSamples;
				}
			}
		}

		@Override
		protected void cleanup(MapContext<NullWritable, Writable> context) throws IOException {
			// Tuples are only emitted here, after the whole split has been read.
			for (Tuple record : tuples) {
				context.write(this.nullWritable, record);
			}
		}
	}

	/**
	 * Keeps the first samplesPerSplit rows of each split and ignores the rest.
	 */
	public static class SpliteSamplerMapper extends Mapper<NullWritable, Writable> {

		private Logger userLog = null;

		private NullWritable nullWritable = NullWritable.get();
		private ArrayList<Tuple> tuples = new ArrayList<Tuple>();
		private String[] selectedColumnArray;
		private int numSamples = 0;
		private int maxSplits = 0;
		private int samplesPerSplit = 0;
		private int count = 0;

		@Override
		protected void setup(MapContext<NullWritable, Writable> context) throws IOException {
			JobConf configuration = context.getConfiguration();
			String selectedColumns = configuration.get(SAMPLE_COLUMNS, "");
			if (!StringUtils.isNullOrEmpty(selectedColumns)) {
				selectedColumnArray = selectedColumns.split(",");
			}
			this.numSamples = configuration.getInt(SAMPLE_NUM, 10000);
			// The same split limit that main sets for the input; the default is Integer.MAX_VALUE.
			this.maxSplits = configuration.getInt("odps.mapred.map.input.max.sample.split",
					Integer.MAX_VALUE);
			// Takes the ceiling of numSamples / maxSplits so the splits together can reach
			// numSamples. For example, 10000 over 3 splits gives 3334 each, while with the default
			// unlimited splits any positive numSamples yields 1.
			this.samplesPerSplit = numSamples % maxSplits == 0 ? (numSamples / maxSplits)
					: (numSamples / maxSplits + 1);

			try {
				userLog = Logger.getLogger(context.getMapperClass());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		protected void map(LongWritable key, Record eachRecord,
				MapContext<NullWritable, Writable> context) throws IOException {
			if (count < samplesPerSplit) {
				tuples.add(constructTupleFromSelectedColumns(eachRecord.getFields(),
						eachRecord.getAll(), selectedColumnArray, userLog));
				count++;
			}
		}

		@Override
		protected void cleanup(MapContext<NullWritable, Writable> context) throws IOException {
			for (Tuple record : tuples) {
				context.write(this.nullWritable, record);
			}
		}
	}

	/**
	 * Keeps an evenly spaced fraction freq of the rows: a row is kept whenever the share kept so
	 * far is below freq.
	 */
	public static class IntervalSamplerMapper extends Mapper<NullWritable, Writable> {

		private Logger userLog = null;

		private NullWritable nullWritable = NullWritable.get();
		private ArrayList<Tuple> tuples = new ArrayList<Tuple>();
		private String[] selectedColumnArray = null;
		private float freq = 1.0f;
		private int kept = 0;
		private int records = 0;

		@Override
		protected void setup(MapContext<NullWritable, Writable> context) throws IOException {
			JobConf configuration = context.getConfiguration();
			String selectedColumns = configuration.get(SAMPLE_COLUMNS, "");
			if (!StringUtils.isNullOrEmpty(selectedColumns)) {
				selectedColumnArray = selectedColumns.split(",");
			}
			this.freq = configuration.getFloat(SAMPLE_FREQ, 1.0f);
			try {
				userLog = Logger.getLogger(context.getMapperClass());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		protected void map(LongWritable key, Record eachRecord,
				MapContext<NullWritable, Writable> context) throws IOException {
			++records;
			// With freq 0.25, row 1 (0/1) is kept. Rows 2 to 4 (1/2, 1/3, 1/4) are skipped,
			// because 0.25 is not below 0.25. Row 5 (1/5) is kept, so every fourth row is kept,
			// starting with the first. freq 0 keeps nothing and freq 1 keeps every row.
			if (kept / (double) records < freq) {
				tuples.add(constructTupleFromSelectedColumns(eachRecord.getFields(),
						eachRecord.getAll(), selectedColumnArray, userLog));
				++kept;
			}
		}

		@Override
		protected void cleanup(MapContext<NullWritable, Writable> context) throws IOException {
			for (Tuple record : tuples) {
				context.write(this.nullWritable, record);
			}
		}
	}

	/**
	 * Produces the final sample from all mapper output in a single group.
	 */
	public static class SamplerReducer extends Reducer<NullWritable, Tuple> {

		private Logger userLog = null;
		private ArrayList<Tuple> tuples = new ArrayList<Tuple>();
		private int samplesNum = 0;
		/**
		 * count is a field, so the reservoir position carries over between reduce calls.
		 */
		private int count = 0;
		private Random rand = new Random();
		private Record outputRecord = null;
		private FieldSchema[] schema = null;

		@Override
		protected void setup(ReduceContext<NullWritable, Tuple> context) throws IOException {
			this.samplesNum = context.getConfiguration().getInt(SAMPLE_NUM, 10000);
			// One output record is reused for every write, and its schema gives the types each
			// tuple is converted to.
			this.outputRecord = context.createOutputRecord();
			this.schema = outputRecord.getFields();
			try {
				userLog = Logger.getLogger(context.getMapperClass());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void reduce(NullWritable key, Iterable<Tuple> iterable,
				ReduceContext<NullWritable, Tuple> context) throws IOException {
			for (Tuple eachRecord : iterable) {
				count++;
				// Uses the same reservoir rule as RandomSamplerMapper, now across all mappers. The
				// first samplesNum tuples fill the list, and after that tuple number count
				// replaces a random slot with probability samplesNum/count.
				if (tuples.size() < samplesNum) {
					// Mapper tuples carry the input column types; this copies them by position
					// into Writables of the output table's types.
					Tuple tmpRecord = constructTupleBySchema(this.schema, eachRecord.toArray(),
							userLog);
					tuples.add(tmpRecord);
				} else {
					int index = rand.nextInt(count) + 1;
					if (index <= samplesNum) {
						Tuple tmpRecord = constructTupleBySchema(this.schema, eachRecord.toArray(),
								userLog);
						tuples.set(index - 1, tmpRecord);
					}
				}
			}
		}

		/**
		 * The reservoir is only final after every group has been consumed, so rows are written
		 * here.
		 */
		protected void cleanup(ReduceContext<NullWritable, Tuple> context) throws IOException {
			for (Tuple eachRecord : tuples) {
				userLog.info(eachRecord.size() + " vs " + this.outputRecord.size());
				// outputRecord is overwritten in place for each tuple before it is written.
				outputRecord.set(eachRecord.toArray());
				context.write(this.outputRecord);
			}
		}
	}

	public static void main(String args[]) throws IOException, ClassNotFoundException {
		LOG.info("running sampling job ... ");
		JobConf conf = new JobConf();
		Class mapperClass = null;
		// numSamples stays Integer.MAX_VALUE for -splitInterval, which takes no count argument.
		int numSamples = Integer.MAX_VALUE;
		int maxSplits = Integer.MAX_VALUE;
		float frequency = 0.5f;
		String inTable = null;
		String outTable = null;
		// i is the index of the argument being read. Each value is read with args[++i], so on a
		// failed parse i points at the bad token reported below.
		int i = 0;

		try {
			// For example, "-splitRandom 0.1 10000 10 in out" leaves i at 3 after maxSplits, then
			// 4 and 5 for the two tables.
			if ("-splitRandom".equals(args[i])) {
				mapperClass = RandomSamplerMapper.class;
				frequency = Float.parseFloat(args[++i]);
				checkFrequency(frequency);
				numSamples = Integer.parseInt(args[++i]);
				maxSplits = Integer.parseInt(args[++i]);
			} else if ("-splitSample".equals(args[i])) {
				mapperClass = SpliteSamplerMapper.class;
				numSamples = Integer.parseInt(args[++i]);
				maxSplits = Integer.parseInt(args[++i]);
			} else if ("-splitInterval".equals(args[i])) {
				mapperClass = IntervalSamplerMapper.class;
				frequency = Float.parseFloat(args[++i]);
				checkFrequency(frequency);
				maxSplits = Integer.parseInt(args[++i]);
			} else {
				printUsage();
			}

			// A split limit of 0 means no limit.
			if (0 == maxSplits) {
				maxSplits = Integer.MAX_VALUE;
			}
			checkIsPositive(numSamples);
			checkIsPositive(maxSplits);

			inTable = args[++i];
			outTable = args[++i];
		} catch (NumberFormatException except) {
			System.err.println("ERROR: Integer expected instead of " + args[i]);
			printUsage();
		} catch (ArrayIndexOutOfBoundsException except) {
			System.err.println("ERROR: Not enough arguments!");
			printUsage();
		} catch (Exception e) {
			printUsage();
		}
		// After the output table is read, i points at the last argument used, so any further
		// argument is rejected.
		if (i + 1 < args.length) {
			System.err.println("ERROR: Redundant arguments of " + args[i + 1]);
			printUsage();
		}

		// All map output shares the NullWritable key, which together with a single reduce task
		// puts every sampled tuple into one reduce group.
		conf.setMapOutputKeyClass(NullWritable.class);
		conf.setMapOutputValueClass(Tuple.class);
		conf.setMapperClass(mapperClass);
		conf.setReducerClass(SamplerReducer.class);
		conf.setNumReduceTasks(1);
		conf.setFloat(SAMPLE_FREQ, frequency);
		conf.setInt(SAMPLE_NUM, numSamples);

		// Selects sample split mode; maxSplits goes to the key that SpliteSamplerMapper also reads
		// to size its per-split share.
		conf.setInt("odps.mapred.map.input.split.mode", JobConf.SplitMode.SAMPLE_SPLIT.value());
		conf.setInt("odps.mapred.map.input.max.sample.split", maxSplits);

		// input
		LOG.info("sampling input table: " + inTable);
		// Table specs have the form [project.]table[:partition]; splitting at the first colon only
		// keeps a partition spec such as pt=1/ds=2 whole.
		final String[] split = inTable.trim().split(":", 2);
		TableInputFormat.addInput(split.length > 1 ? new TableInfo(split[0], split[1])
				: new TableInfo(split[0]), conf);

		// output
		LOG.info("sampling output table: " + outTable);
		final String[] split2 = outTable.trim().split(":", 2);
		TableOutputFormat.addOutput(split2.length > 1 ? new TableInfo(split2[0], split2[1])
				: new TableInfo(split2[0]), conf);

		JobClient.runJob(conf);
	}
}
