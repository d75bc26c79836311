/*
 * Runs a volume test suite in three stages that must happen in this order: a setup MapReduce job
 * creates an empty report file in a volume partition named for the current day; main then runs the
 * selected VolumeCase classes locally; a teardown job records the timing and the results. Case
 * outcomes go from runcase into teardownJob, which flattens them into the test.res configuration
 * string. The teardown mapper writes that string and the start and finish times to volume files.
 * The teardown reducer reads those files back and turns them into two-column rows of the report
 * table, so it parses exactly the text the mapper wrote.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeOutputFormat;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.Result;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase1;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase10;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase11;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase12;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase13;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase14;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase15;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase16;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase17;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase18;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase19;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase2;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase20;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase21;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase22;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase23;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase24;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase25;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase26;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase3;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase4;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase5;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase6;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase7;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase8;
import com.aliyun.odps.mapreduce.examples.functiontest.volumetest.VolumeCase9;
import com.aliyun.odps.volume.FileSystem;
import com.aliyun.odps.volume.Path;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TestVolume {

	/*
	 * setup writer creates an empty report file in the output volume
	 */
	public static class SetupWriter extends Mapper {
		@Override
		public void run(MapContext context) throws IOException {
			FileSystem fs = context.getOutputVolumeFileSystem();

			// Closing straight after create leaves report as an empty file in the default output
			// volume partition; the teardown mapper later overwrites it.
			DataOutputStream dos = (DataOutputStream) fs.create(new Path(
					"report"));
			dos.close();
		}
	}

	/*
	 * teardown writer writes the testcase start and finish time to the report
	 * file and the case results to the result file
	 */
	public static class TeardownWriter extends Mapper {
		@Override
		public void run(MapContext context) throws IOException {
			FileSystem fs = context.getOutputVolumeFileSystem();
			// teardownJob sets test.start and test.res; if test.start is missing, the literal text
			// "Start time losed" takes its place so the report still gets a first line.
			String stime = context.getConfiguration().get("test.start",
					"Start time losed");
			String result = context.getConfiguration().get("test.res", "");

			// The overwrite flag replaces whatever the setup job left, so report ends up as
			// exactly two lines, start time then finish time, which is the layout ReportRead
			// expects.
			DataOutputStream dos = fs.create(new Path("report"), true);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The finish time is taken inside the task, so it marks when the teardown mapper ran,
			// not when the last case ended.
			String content = stime + "\n" + sdf.format(new Date());
			dos.writeBytes(content);
			dos.close();

			DataOutputStream res = fs.create(new Path("result"), true);
			res.writeBytes(result);
			res.close();
		}
	}

	/*
	 * Report read reads the start and finish time from the report file and the
	 * case results from the result file, then writes them to the table
	 */
	public static class ReportRead extends Reducer<Text, Text> {
		/**
		 * Overriding run makes the reducer ignore incoming keys and instead read the two files the
		 * teardown mapper wrote to the same output volume; it relies on the reduce stage starting
		 * after that map task has closed them.
		 */
		@Override
		public void run(ReduceContext<Text, Text> context) throws IOException {

			FileSystem fs = context.getOutputVolumeFileSystem();

			DataInputStream is = fs.open(new Path("report"));

			Record out = context.createOutputRecord();

			int b = 0;
			StringBuffer sb = new StringBuffer();
			byte[] record = new byte[1024];
			// Reads until read returns a non-positive count, collecting the whole file into sb in
			// 1024-byte chunks.
			while ((b = is.read(record)) > 0) {
				sb.append(new String(record, 0, b));
			}
			is.close();

			long count = 1;
			for (String line : sb.toString().split("\n")) {
				if (!line.trim().isEmpty()) {
					// The first non-blank line is labelled START and every later one FINISH, so
					// the two-line report yields rows START,<start time> and FINISH,<finish time>.
					if (count++ == 1)
						out.set(0, new Text("START"));
					else
						out.set(0, new Text("FINISH"));

					out.set(1, new Text(line.trim()));
					context.write(out);
				}
			}

			is = fs.open(new Path("result"));
			out = context.createOutputRecord();

			sb = new StringBuffer();
			while ((b = is.read(record)) > 0) {
				sb.append(new String(record, 0, b));
			}
			is.close();

			count = 1;
			// Each '|'-separated chunk has the shape teardownJob builds, a marker line then the
			// message. For example, "p3\nok" gives row case3:pass,ok, and "f5\n" gives
			// case5:fail,NULL because its message is empty. A message that itself contains '|' is
			// cut into extra chunks.
			for (String allcase : sb.toString().split("\\|")) {
				if (!allcase.trim().isEmpty()) {
					int index = allcase.indexOf('\n');
					// A chunk with no newline cannot be split into marker and message, so it is
					// written whole under an Error key numbered from 1 (Error1, Error2, ...).
					if (index < 0) {
						out.set(0, new Text("Error" + count++));
						out.set(1, new Text(allcase));
						context.write(out);
					} else {
						String num = allcase.substring(0, index);
						String mess = allcase.substring(index + 1);
						// Chunks whose first line starts with neither p nor f produce no row.
						if (num.startsWith("p")||num.startsWith("f")) {
							num = "case" + num.substring(1) + ":"
									+ (num.startsWith("p") ? "pass" : "fail");
							out.set(0, new Text(num));
							out.set(1, new Text((mess.length() == 0) ? "NULL"
									: mess));
							context.write(out);
						}
					}
				}
			}

		}
	}

	/**
	 * Takes exactly one argument: a comma list of case numbers, or all. The start time is captured
	 * before the setup job, so the reported span includes setup.
	 */
	public static void main(String[] args) throws Exception {

		// prepare settings
		String volumename = "test_volume";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// The partition is the word partition followed by the eight-digit day, so runs on the same
		// day share it.
		String volumePartition = "partition" + sdf.format(new Date());
		String reportTable = "volume_testreport";

		if (args.length != 1) {
			System.err.println("TestVolume caseNumber[1,2,3|all]");
			System.exit(2);
		}

		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String startTime = sdf.format(new Date());

		setupJob(volumename,volumePartition); // prepare the test file
		List<Integer> casenums=new ArrayList<Integer>();
		// The else pairs with this if, so all (in any letter case) selects cases 1 to 26. Entries
		// that fail parsing are silently skipped, so "1,x,3" runs cases 1 and 3, and "1, 3" runs
		// only 1 because " 3" does not parse. Duplicates run twice.
		if(!args[0].trim().equalsIgnoreCase("all"))
		for(String num:args[0].split(","))
			try{
				casenums.add(Integer.parseInt(num));
			}catch(NumberFormatException e){}
		else
		for(int i=1;i<=26;i++)
			casenums.add(i);
		
		List<Result> results=new ArrayList<Result>();
		for(Integer num:casenums)
		results.add(runcase(num));//run test case

		teardownJob(volumename, volumePartition,startTime, results, reportTable); // report the
																// result
	}
	
	/**
	 * Numbers outside 1 to 26 fall to the default branch and get a Result built from the number
	 * alone. Any Exception from a case becomes a failed Result whose message is the exception
	 * class name and message, so an exception in one case does not stop the rest. caseno is set
	 * after the switch, so the exception path also carries the requested number.
	 */
	private static Result runcase(int casenum){
		System.out.println("TestCase"+casenum+" was start");
		Result res=null;
		try{
		switch (casenum) {
		case 1:
			res= new VolumeCase1().run();
			break;
		case 2:
			res= new VolumeCase2().run();
			break;
		case 3:
			res= new VolumeCase3().run();
			break;
		case 4:
			res= new VolumeCase4().run();
			break;
		case 5:
			res= new VolumeCase5().run();
			break;
		case 6:
			res= new VolumeCase6().run();
			break;
		case 7:
			res= new VolumeCase7().run();
			break;
		case 8:
			res= new VolumeCase8().run();
			break;
		case 9:
			res= new VolumeCase9().run();
			break;
		case 10:
			res= new VolumeCase10().run();
			break;
		case 11:
			res= new VolumeCase11().run();
			break;
		case 12:
			res= new VolumeCase12().run();
			break;
		case 13:
			res= new VolumeCase13().run();
			break;
		case 14:
			res= new VolumeCase14().run();
			break;
		case 15:
			res= new VolumeCase15().run();
			break;
		case 16:
			res= new VolumeCase16().run();
			break;
		case 17:
			res= new VolumeCase17().run();
			break;
		case 18:
			res= new VolumeCase18().run();
			break;
		case 19:
			res= new VolumeCase19().run();
			break;
		case 20:
			res= new VolumeCase20().run();
			break;
		case 21:
			res= new VolumeCase21().run();
			break;
		case 22:
			res= new VolumeCase22().run();
			break;
		case 23:
			res= new VolumeCase23().run();
			break;
		case 24:
			res= new VolumeCase24().run();
			break;
		case 25:
			res= new VolumeCase25().run();
			break;
		case 26:
			res= new VolumeCase26().run();
			break;
		default:
			res= new Result(casenum);
		}}catch(Exception e){
			res= new Result();
			res.setPass(false);
			res.setMessage(e.getClass().getName()+":"+e.getMessage());
		}
		res.setCaseno(casenum);
		return res;
	}

	/**
	 * setupJob creates the report file for testing and creates some partitions
	 * for test
	 * 
	 * @param volumename
	 * @param volumePartition
	 * @throws IOException
	 */
	private static void setupJob(String volumename,String volumePartition) throws IOException {

		// A map-only job with no input: its single SetupWriter task writes to the default output,
		// volumename/volumePartition. The labelled outputs out1 to out3 register further volume
		// and partition pairs that this mapper does not write to.
		JobConf teardownJob = new JobConf();
		teardownJob.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
		teardownJob.setMapperClass(SetupWriter.class);
		teardownJob.setNumMapTasks(1);
		teardownJob.setNumReduceTasks(0);
		
		VolumeOutputFormat.addOutput(new VolumeInfo(volumename, volumePartition),teardownJob);
		VolumeOutputFormat.addOutput(new VolumeInfo(volumename+"1", volumePartition),"out1",teardownJob);
		VolumeOutputFormat.addOutput(new VolumeInfo(volumename, "partition"),"out2",teardownJob);
		VolumeOutputFormat.addOutput(new VolumeInfo(volumename+"1", "partition"),"out3",teardownJob);
		
		JobClient.runJob(teardownJob);

	}

	/*
	 * teardownJob: write the testcase start time and case results to the
	 * volume, then copy them to the report table
	 */
	private static void teardownJob(String volumename,String volumepartition, String stime, List<Result> results,
			String table) throws IOException {

		// join the case results, separated by '|'
		String result = "";
		// Builds a string such as "p1\nok|f2\nboom|". The trailing '|' is stripped when the string
		// is stored in test.res, and an empty result list stores an empty string.
		for(Result res:results){
			if(res.isPass())
				result+="p"+res.getCaseno()+"\n";
			else
				result+="f"+res.getCaseno()+"\n";
			
			result+=res.getMessage()+"|";
		}
			
		// The results reach the cluster only through the configuration keys test.start and
		// test.res, which TeardownWriter reads.
		JobConf teardownJob = new JobConf();
		teardownJob.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
		teardownJob.set("test.start", stime);

		
		teardownJob.set("test.res", (result.length()>0)?result.substring(0, result.length()-1):"");
		teardownJob.setMapperClass(TeardownWriter.class);
		teardownJob.setReducerClass(ReportRead.class);
		teardownJob.setNumMapTasks(1);
		// With one map and one reduce task, the volume files are written once and a single
		// ReportRead writes every report row to the table.
		teardownJob.setNumReduceTasks(1);
		// Uses the same volume and partition as setupJob, so report and result sit beside the file
		// the setup job created.
		VolumeOutputFormat.addOutput(new VolumeInfo(volumename, volumepartition), teardownJob);
		TableOutputFormat.addOutput(new TableInfo(table), teardownJob);
		JobClient.runJob(teardownJob);

	}
}
