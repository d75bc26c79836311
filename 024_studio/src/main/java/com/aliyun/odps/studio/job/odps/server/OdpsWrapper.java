/*
 * Adapts an SDK Odps client to the compiler meta Odps interface: endpoint, account and read
 * timeout come from the wrapped client. The default project is kept only in this object,
 * getProjects and getCaches return null, and close does nothing.
 */
package com.aliyun.odps.studio.job.odps.server;

import com.aliyun.odps.account.Account;
import com.aliyun.odps.compiler.meta.Caches;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Projects;

public class OdpsWrapper implements Odps {
    /**
     * Nothing here assigns this field; it must be set before the endpoint, account or timeout
     * methods are used.
     */
    protected com.aliyun.odps.Odps odps;

    public String getEndpoint() {
        return odps.getEndpoint();
    }

    public Account getAccount() {
        return odps.getAccount();
    }

    public int getReadTimeout() {
        return odps.getRestClient().getReadTimeout();
    }

    /**
     * Changes the timeout of the wrapped client's REST client, which every request through that
     * client uses.
     */
    public void setReadTimeout(int timeout) {
        odps.getRestClient().setReadTimeout(timeout);
    }

    private String defaultProject;

    @Override
    public String getDefaultProject() {
        return defaultProject;
    }

    @Override
    public void setDefaultProject(String project) {
        this.defaultProject = project;
    }

    @Override
    public Projects getProjects() {
        return null;
    }

    public Caches getCaches() {
        return null;
    }

    public void close() {
    }
}
