/*
 * Holds a summary of a loaded graph and renders it as fixed-width text tables. The summary comes
 * from the text of an instance task summary: parseTaskSummary splits that text into lines, picks
 * lines by their label, and stores the value after the first equals sign in the matching field.
 * The getters and the two display methods read those fields. Fields with no matching line keep
 * Java defaults, null or zero.
 */
package com.aliyun.odps.graph.analysis;

import com.aliyun.odps.Instance;
import com.aliyun.odps.OdpsException;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.PrintWriter;
import java.io.StringWriter;

public class GraphInfo {

    private static final JsonParser parser = new JsonParser();
    private static final String PARSE_FLAG = "=";
    String graphAlias;
    String instanceId;
    JsonArray inputDesc;
    long numOfEdges;
    long numOfVertices;
    int numOfWorkers;

    /**
     * Returns the trimmed text after the first "=", so "Total edges = 42" yields "42". With no "="
     * indexOf gives -1, so the whole line comes back trimmed.
     */
    private static String parseItem(String line) {

        int index = line.indexOf(PARSE_FLAG);
        return line.substring(index + 1).trim();
    }

    public static GraphInfo parseTaskSummary(Instance.TaskSummary taskSummary) throws OdpsException {
        GraphInfo graphInfo = new GraphInfo();

        String [] lines = taskSummary.getSummaryText().split("\n");

        // Any parse failure is rethrown as OdpsException carrying only the original message: a
        // non-numeric count, malformed JSON, or JSON that is not an array and so fails the cast.
        try {
            for (int i = 0; i < lines.length; i++) {
                // The else-if chain stores each line at most once, testing labels in this order,
                // so a line containing several labels goes only to the first. A label repeated on
                // a later line overwrites the earlier value.
                if (lines[i].contains("Total edges")) {
                    graphInfo.numOfEdges = Long.parseLong(parseItem(lines[i]));
                } else if (lines[i].contains("Total vertices")) {
                    graphInfo.numOfVertices = Long.parseLong(parseItem(lines[i]));
                } else if (lines[i].contains("Total workers")) {
                    graphInfo.numOfWorkers = Integer.parseInt(parseItem(lines[i]));
                } else if (lines[i].contains("Instance Id")) {
                    graphInfo.instanceId = parseItem(lines[i]);
                } else if (lines[i].contains("Graph Alias")) {
                    graphInfo.graphAlias = parseItem(lines[i]);
                } else if (lines[i].contains("Input Desc")) {
                    graphInfo.inputDesc = (JsonArray) parser.parse(parseItem(lines[i]));
                }
            }

            return graphInfo;
        }
        catch (Exception e) {
            throw new OdpsException(e.getMessage());
        }
    }

    public String getGraphAlias() {
        return graphAlias;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public JsonArray getInputDesc() {
        return inputDesc;
    }

    public long getNumOfEdges() {
        return numOfEdges;
    }

    public long getNumOfVertices() {
        return numOfVertices;
    }

    public int getNumOfWorkers() {
        return numOfWorkers;
    }

    public String displayGraphInfo() {
        StringWriter out = new StringWriter();
        PrintWriter w = new PrintWriter(out);

        // Left-justified field widths keep the closing bar in one column for values that fit.
        // Longer values push it right, and null fields print as "null".
        w.println("+------------------------------------------------------------------------------------+");
        w.printf("| Graph Alias:    %-66s |\n", this.graphAlias);
        w.printf("| Instance Id:    %-66s |\n", this.instanceId);
        w.println("+------------------------------------------------------------------------------------+");
        w.printf("| Total Vertices:           %-56d |\n", this.numOfVertices);
        w.printf("| Total Edges:              %-56d |\n", this.numOfEdges);
        w.printf("| Total Workers:            %-56d |\n", this.numOfWorkers);
        w.println("+------------------------------------------------------------------------------------+");
        // The input description row is left out when no such line was parsed.
        if (inputDesc != null) {
            w.printf("| Input Desc: %-70s |\n", this.inputDesc.toString());
        }
        w.println("+------------------------------------------------------------------------------------+");

        return out.toString();
    }

    public String displayConciseGraphInfo() {
        StringWriter out = new StringWriter();
        PrintWriter w = new PrintWriter(out);

        w.println("+------------------------------------------------------------------------------------+");
        w.printf("| Graph Alias:    %-66s |\n", this.graphAlias);
        w.printf("| Instance Id:    %-66s |\n", this.instanceId);
        w.println("+------------------------------------------------------------------------------------+");

        return out.toString();
    }

}
