/*
 * Turns the vertices, edges and writables collected from a run into one Result.
 */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.graph.analysis.Result;

import java.io.IOException;

public abstract class GraphResultFormatter {

   public abstract Result format(UDFResultContext context, CollectedResult collectedResults) throws IOException;

}
