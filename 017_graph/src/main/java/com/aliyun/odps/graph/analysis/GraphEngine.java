package com.aliyun.odps.graph.analysis;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.graph.JobConf;

import java.util.List;

/**
 * 图分析引擎
 * 用于图结构的加载、分析
 *
 */
public interface GraphEngine {
    /**
     *load graph into memory
     * @param instanceId
     *     instance id of the Lightning Graph task
     * @return
     *     GraphInfo obj
     * @throws OdpsException
     */
    GraphInfo loadGraph(String instanceId) throws OdpsException;

    /**
     * load graph into memory
     * @param instanceId
     *     instanceId instance id of the Lightning Graph task
     * @param config
     *     The configuration of the query statement.
     *     Such as whether the query needs dump, dump table name, etc.
     * @return
     *     GraphInfo obj
     * @throws OdpsException
     */
    GraphInfo loadGraph(String instanceId, JobConf config) throws OdpsException;

    /**
     * release graph information in memory
     * @param instanceId
     * @throws OdpsException
     */
    void unloadGraph(String instanceId) throws OdpsException;

    /**
     * execute query on GraphEngine
     * @param query
     *     graph query, WITHOUT semicolon
     * @param config
     *     configuration of the query
     * @return
     *     graph query result
     * @throws OdpsException
     */
    Result executeQuery(String query, JobConf config) throws OdpsException;

    /**
     * execute query on GraphEngine
     * @param query
     *     graph query, WITHOUT semicolon
     * @return
     *     graph query result
     * @throws OdpsException
     */
    Result executeQuery(String query) throws OdpsException;

    /**
     *list all graph loaded in memory
     * @return a list of GraphInfo
     * @throws OdpsException
     */
    List<GraphInfo> listGraphs() throws OdpsException;

    /**
     *get brief information of the specified graph
     * @param alias
     * @return a GraphInfo instance
     * @throws OdpsException
     */
    GraphInfo getGraphInfo(String alias) throws OdpsException;
}
