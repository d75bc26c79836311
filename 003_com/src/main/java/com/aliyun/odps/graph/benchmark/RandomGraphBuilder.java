/*
 * Generates a random graph as a table with one row per vertex: an id and a text list of
 * dest:weight edges. generateRandomGraph splits the vertex count over 100 map tasks, plus one more
 * for any remainder, and passes the counts through the job configuration. Each mapper reads the
 * counts back and writes its own range of consecutive ids. Edge destinations for one vertex are
 * distinct random ids below the total, and the weights fall in 0 to 99.
 */
package com.aliyun.odps.graph.benchmark;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class RandomGraphBuilder {
  public static final String TOTAL_VERTEX = "randomgraphbuilder.vertex.num";
  public static final String VERTEX_PER_MAP = "randomgraphbuilder.vertex.per.map";
  public static final String EDGE_PER_VERTEX = "randomgraphbuilder.edge.per.vertex";
  public static final String EDGE_RANDOM_SIZE = "randomgraphbuilder.edge.random.size";


  public static class RandomGraphMapper extends
      Mapper<Text, LongWritable> {
    /**
     * Shared by all mappers in one process. This stream picks destinations and edge counts, and
     * the other one picks weights.
     */
    static Random edge = new Random();
    static Random edgeValue = new Random();

    // returns a non-negative value in [0, n): the sign bit is cleared and
    // draws from the incomplete last range are rejected
    private static long nextLong(Random rng, long n) {
      long bits, val;
      do {
        bits = (rng.nextLong() << 1) >>> 1;
        // n must be positive, or the modulo throws ArithmeticException.
        val = bits % n;
      } while (bits-val+(n-1) < 0);
      return val;
    }

    @Override
    public void run(
        MapContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      Record record = context.createOutputRecord();
      int partition_id = context.getTaskAttemptID().getTaskId();
      Configuration conf = context.getConfiguration();

      long totalVertexNum = conf.getLong(TOTAL_VERTEX, 0L);
      long vertexNumPerMapper = conf.getLong(VERTEX_PER_MAP, 0L);
      int edgeNumPerVertex = conf.getInt(EDGE_PER_VERTEX, 0);
      boolean randomEdgeSize = conf.getBoolean(EDGE_RANDOM_SIZE, false);

      long index = 0;
      // A per-mapper count of 0 means generateRandomGraph ran a single mapper, which then covers
      // every id starting from 0.
      if ( vertexNumPerMapper != 0) {
        // Each task takes its own block of ids. With 1050 vertices the per-mapper count is 10, so
        // task 7 starts at 70.
        index = partition_id * vertexNumPerMapper;
        //last mapper handle rest vertex
        if (partition_id == 100) {
          // With 1050 vertices, task 100 starts at id 1000 and writes the 50 vertices left over.
          vertexNumPerMapper = totalVertexNum % 100;
        }
      }
      else {
        vertexNumPerMapper = totalVertexNum;
      }

      for (int i = 0; i < vertexNumPerMapper; ++i) {
        record.set(0, new LongWritable(index + i ));
        StringBuilder edges = new StringBuilder();
        int vertexEdgeSize = edgeNumPerVertex;
        if (randomEdgeSize) {
          // Draws a size from 0 to edgeNumPerVertex minus one, so edgeNumPerVertex must be
          // positive here. A draw of 0 leaves the vertex with an empty edge string.
          vertexEdgeSize = edge.nextInt(edgeNumPerVertex);
        }
        if (vertexEdgeSize > 0) {
          Set<Long> vertexSet = new HashSet<Long>();
          // The first size-minus-one edges each end with a comma, and the last is appended
          // separately without one, giving text like 5:17,42:3.
          for (int j = 0; j < vertexEdgeSize - 1; ++j) {
            long vertexId = nextLong(edge, totalVertexNum);
            // Draws again until the destination is new for this vertex, so a vertex's edges never
            // repeat a destination.
            while (vertexSet.contains(vertexId)) {
              vertexId = nextLong(edge, totalVertexNum);
            }
            edges.append(vertexId + ":" + edgeValue.nextInt(100) + ",");
            vertexSet.add(vertexId);
          }
          long lastVertexId = nextLong(edge, totalVertexNum);
          while (vertexSet.contains(lastVertexId)) {
            lastVertexId = nextLong(edge, totalVertexNum);
          }
          edges.append(lastVertexId + ":" + edgeValue.nextInt(100));
        }
        record.set(1, new Text(edges.toString()));
        context.write(record);
      }
    }
  }

  /**
   * Generate random graph and store in odps tables
   * @param tblName
   *    the table to store generated graph
   * @param vertexNum
   *    the total vertex number to be generated
   * @param edgePerVertex
   *    edge number per vertex, if randomEdgeSize set true, max edges number per
   *    vertex will not exceed this value.
   * @param randomEdgeSize
   *    generate vertex with a random size below edgePerVertex if set true.
   *    generate vertex with size = edgePerVertex if set false
   */
  public static void generateRandomGraph(String tblName,
                                         long vertexNum,
                                         int edgePerVertex,
                                         boolean randomEdgeSize)
      throws IOException {
    // Integer division, with the remainder going to an extra mapper. 1050 vertices give 10 per
    // mapper and 101 mappers, while 1000 give 100 mappers.
    long vertexNumPerMapper= vertexNum / 100;
    boolean limitMapperNumber = (vertexNum % 100 != 0);
    int mapperNumber = limitMapperNumber ? 101 : 100;
    // fewer than 100 vertices: a single mapper generates all of them
    if (vertexNumPerMapper == 0) {
      mapperNumber = 1;
    }
    System.err.print("========RandomGraphBuilder========\n");
    System.err.print("\tTable: " + tblName + "\n");
    System.err.print("\tVertexNumber: " + vertexNum + "\n");
    System.err.print("\tVertexPerMapper: " + vertexNumPerMapper + "\n");
    System.err.print("\tEdgePerVertex: " + edgePerVertex+ "\n");
    System.err.print("\tRandomEdgeSize: " + randomEdgeSize+ "\n");
    JobConf job = new JobConf();
    job.setLong(TOTAL_VERTEX, vertexNum);
    job.setLong(VERTEX_PER_MAP, vertexNumPerMapper);
    job.setInt(EDGE_PER_VERTEX, edgePerVertex);
    job.setBoolean(EDGE_RANDOM_SIZE, randomEdgeSize);
    job.setMapperClass(RandomGraphMapper.class);
    // There are no input tables. Mappers are started only by the task count and produce all rows
    // themselves.
    job.setAllowNoInput(true);
    job.setNumMapTasks(mapperNumber);
    job.setNumReduceTasks(0);
    TableOutputFormat.addOutput(new TableInfo(tblName), job);
    JobClient.runJob(job);
  }


  /**
   * Parses the four arguments in order and exits with -1 for any other count. Boolean.parseBoolean
   * treats anything other than true, in any case, as false.
   */
  public static void main(String[] args) throws NumberFormatException, IOException {
    if (args.length != 4) {
      System.err.println("Usage: <outputTable> <vertexNum> <edgePerVertex> <randomEdgeSize>" +
          "(generate random edge size vertex, maxEdgeSize=edgePerVertex)");
      System.err.println("\t + outputTable: table you want store your graph");
      System.err.println("\t + vertexNum: tatal vertex number you want to generate");
      System.err.println("\t + edgePerVertex: edge size for one vertex OR" +
          " max edge size for one vertex if randomEdgeSize is set to true");
      System.err.println("\t + randomEdgeSize(true or false): generate random edge size vertex or fix edge size vertex");
      System.exit(-1);
    } else {
      generateRandomGraph(args[0],
                          Long.parseLong(args[1]),
                          Integer.parseInt(args[2]),
                          Boolean.parseBoolean(args[3]));
    }
  }

}
