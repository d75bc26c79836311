/*
 * Points the embedded Derby database at a fresh temporary option folder and stores one job's info
 * through the DAO singleton. It then reads the info back by endpoint, project and instance id, and
 * checks that the name and the status survive the round trip.
 */
package com.aliyun.odps.studio.job.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.aliyun.odps.studio.common.StudioOdpsInfo;
import com.aliyun.odps.studio.common.UserInfo;
import com.aliyun.odps.studio.component.util.DerbyDBUtil;
import com.aliyun.odps.studio.job.info.InstanceInfo;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * The job-info cache in the embedded database, at the option path the plug-in sets on start.
 */
public class InstanceInfoDaoTest {

    @Test
    public void cachedInstanceInfoReadsBack() throws Exception {
        Path options = Files.createTempDirectory("options");
        // derby.log goes there too
        System.setProperty("derby.system.home", options.toString());
        // The option path is set before InstanceInfoDao.getInstance is first called.
        DerbyDBUtil.initOptionPath(options.toString());
        InstanceInfo info = new InstanceInfo();
        info.setEndpoint("http://127.0.0.1:1/api");
        info.setProjectName("prj");
        info.setId("20240101000000000");
        info.setName("job1");
        info.setStatus(StudioOdpsInfo.Status.SUCCEEDED);
        info.setSubmitter(new UserInfo("user1"));
        // insertOrUpdate writes the row; the same call would replace a row with the same key.
        InstanceInfoDao.getInstance().insertOrUpdate(info);

        // The lookup uses the same endpoint, project and id that were set before the insert.
        InstanceInfo cached = InstanceInfoDao.getInstance().getInstanceInfo("http://127.0.0.1:1/api", "prj",
            "20240101000000000");
        assertNotNull(cached);
        assertEquals("job1", cached.getName());
        assertEquals(StudioOdpsInfo.Status.SUCCEEDED, cached.getStatus());
    }
}
