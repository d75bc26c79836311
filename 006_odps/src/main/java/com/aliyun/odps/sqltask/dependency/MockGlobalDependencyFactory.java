/*
 * Test GlobalDependencyFactory that holds one mock CFile, security checker and shenshu client per
 * instance, loads global flags lazily from a classpath resource, and shares one mock pangu file
 * system across all instances through a static field. Setters let tests inject their own shenshu
 * client, flags and OTS before the getters run.
 */
package com.aliyun.odps.sqltask.dependency;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.fs.FileSystem;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.openservices.ots.OTS;

import java.io.IOException;
import java.io.InputStream;

public class MockGlobalDependencyFactory implements GlobalDependencyFactory {
    private MockCFile mockCFile = new MockCFile();
    private MockSecurityChecker securityChecker = new MockSecurityChecker();
    private GlobalFlag globalFlag;
    private OTS ots;

    @Override
    public Logger getLogger() {
        // Creates a new console logger on every call rather than caching one.
        return ConsoleLogger.createLogger();
    }

    private ShenshuClient shenshuClient = new MockShenshuClient();

    @Override
    public ShenshuClient getShenshuClient() {
        return shenshuClient;
    }

    public void setShenshuClient(ShenshuClient client) {
        this.shenshuClient = client;
    }
    
    @Override
    public SecurityChecker getSecurityChecker() {
        return securityChecker;
    }

    public void setGlobalFlag(GlobalFlag globalFlag) {
        this.globalFlag = globalFlag;
    }

    @Override
        public GlobalFlag getGlobalFlag() {
        // Checks, locks on the class object and checks again, so concurrent first calls load the
        // flag file once; a flag injected through setGlobalFlag skips loading entirely.
        if (globalFlag == null) {
            synchronized (MockGlobalDependencyFactory.class) {
                if (globalFlag == null) {
                    InputStream globalFlagResource = MockGlobalDependencyFactory.class.getResourceAsStream("/globalflag/sub_progress_input_params");
                    // FileGlobalFlag receives the stream, which is null when the resource is
                    // absent; the stream is closed right after construction, and a failure to
                    // close is ignored.
                    globalFlag = new FileGlobalFlag(globalFlagResource);
                    if (globalFlagResource != null) {
                        try {
                            globalFlagResource.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            }
        }
        return globalFlag;
    }

    @Override
    public CFile getCFile() {
        return mockCFile;
    }

    /**
     * Static, so every factory instance returns the same file system, configured once with a fresh
     * Configuration.
     */
    private static MockPanguFileSystem mockPanguFileSystem = null;

    // 使用线程安全的单例模式
    @Override
    public FileSystem getPanguFileSystem() {
        if (mockPanguFileSystem == null) {
            synchronized (MockGlobalDependencyFactory.class) {
                if (mockPanguFileSystem == null) {
                    mockPanguFileSystem = new MockPanguFileSystem();
                    mockPanguFileSystem.setConf(new Configuration());
                }
            }
        }
        return mockPanguFileSystem;
    }

    public void setOts(OTS ots) {
        this.ots = ots;
    }

    @Override
    public OTS getOTS() {
        // An injected OTS wins; otherwise each call returns a new MockOTS, just as the shennong
        // counter and health monitor getters build new objects each time.
        if (ots != null) return ots;
        return new MockOTS();
    }

    @Override
    public ShennongCounter getShennongCounter() {
        return new MockShennongCounter(); 
    }

    @Override
    public HealthMonitor getHealthMonitor() {
        return new MockHealthMonitor();
    }
}
