/*
 * Describes one pipe of a Fuxi job: a source and a destination point, each with an access point
 * and a file pattern, using map-reduce mode by default.
 */
package com.aliyun.odps.xlib.common.taskexecutor;

/**
 * fuxi pipe json
 *
 */
public class FuxiPipeNode {
    public class PipePoint {
        public String AccessPoint = null;
        public String FilePattern = null;
    }

    public PipePoint Source = new PipePoint();
    public PipePoint Destination = new PipePoint();
    public String Mode = "MODE_MAP_REDUCE";//MODE_MAP_REDUCE
    public String CarrierMode = null;//IO_TYPE_HDFS, IO_TYPE_HTTP
}
