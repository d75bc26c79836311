/*
 * Test DependencyFactory that hands out mocks, nulls or fixed objects for each dependency. The
 * metadata client and job master are created lazily and then reused, and the metadata client can
 * be swapped through its setter; most other getters build a fresh object on each call.
 */
package com.aliyun.odps.sqltask.dependency;

import com.aliyun.odps.compiler.log.DummyLogger;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.meta.client.CacheClient;
import com.aliyun.odps.sqltask.cache.Session;
import com.aliyun.odps.sqltask.cache.SessionManager;
import com.aliyun.openservices.ots.OTS;

public class MockDependencyFactory implements DependencyFactory {
    MetaDataClient mockMetaDataClient;
    MockJobMaster jobMaster;
    OTS ots;
    MockSqlTaskConnector sqlTaskConnector = new MockSqlTaskConnector();
    private MockFlightingUtils flightingUtils = new MockFlightingUtils();

    @Override
    public MetaDataClient getMetaDataClient() {
        // This also recreates the mock after setMetaDataClient(null).
        if (mockMetaDataClient == null) {
            mockMetaDataClient = new MockMetaDataClient();
        }
        return mockMetaDataClient;
    }

    @Override
    public void setMetaDataClient(MetaDataClient metaDataClient) {
        mockMetaDataClient = metaDataClient;
    }

    @Override
    public ProjectInfo getProjectInfo() {
        return new MockProjectInfo();
    }

    @Override
    public SqlTaskUtil getSqlTaskUtil(String scratchDir, String queryId, String planId) {
        return new MockSqlTaskUtil(scratchDir, queryId, planId);
    }

    @Override
    public JobMaster getJobMaster() {
        if (jobMaster == null) {
            jobMaster = new MockJobMaster();
        }
        return jobMaster;
    }

    @Override
    public SessionManager getSessionManager() {
        // Each call adds another session, keyed by null, to the process-wide SessionManager
        // singleton before returning it.
        SessionManager sm = SessionManager.getInstance();
        sm.addSession(null, new Session(null, "/Odps/CGServiceControllerCXZ/Controller/server"));
        return sm;
    }

    @Override
    public TaskResourceHelper getTaskResourceHelper() {
        // Returns null, as do the STS token fetcher and nuwa client getters, so callers here
        // receive no helper object.
        return null;
    }

    @Override
    public FlightingUtils getFlightingUtils() {
        return flightingUtils;
    }

    @Override
    public Logger getCompilerLogger() {
        return new DummyLogger();
    }

    public void setOts(OTS ots) {
        this.ots = ots;
    }
    @Override
    public OTS getOTS() {
        // An OTS set through setOts wins; without one, every call returns a new MockOTS.
        if (ots != null) return ots;
        return new MockOTS();
    }

    @Override
    public StsTokenFetcher getStsTokenFetcher() {
      return null;
    }

    @Override
    public ShennongCounter getShennongCounter() {
        // Always throws, so tests cannot obtain a shennong counter through this factory.
        throw new RuntimeException("Deprecated");
    }

    @Override
    public NuwaClient getNuwaClient() {
        return null;
    }

    @Override
    public CacheClient getCacheClient() {
        return CacheClient.MOCK();
    }

    @Override
    public SqlTaskNativeConnector getSqlTaskNativeConnector(long sqlTaskPtr) {
        // The pointer argument is ignored; every call returns the same connector instance.
        return sqlTaskConnector;
    }
}
