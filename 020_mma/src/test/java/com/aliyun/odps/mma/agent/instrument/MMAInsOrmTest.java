/*
 * Checks that a system property named "<source type>.<key>" overrides that one key of the server's
 * source config on init(), while the other keys still come from the server.
 */
package com.aliyun.odps.mma.agent.instrument;

import static org.junit.Assert.assertEquals;

import com.aliyun.odps.mma.config.SourceConfigUtils;
import com.aliyun.odps.mma.constant.SourceType;
import com.aliyun.odps.mma.instrument.MMAInstrument;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class MMAInsOrmTest {
    @After
    public void clear() {
        // Cleared after each test so the override does not leak into other tests in the same JVM.
        System.clearProperty("HIVE.hive.jdbc.url");
    }

    @Test
    public void iniValueOverridesServerSourceConfig() throws Exception {
        MMAInsOrm orm = new MMAInsOrm("id", "key", null, null, null);
        orm.scUtils = new SourceConfigUtils();
        MMAInstrument ins = new MMAInstrument();
        ins.setSourceId(1L);
        ins.setSourceType(SourceType.HIVE);
        ins.setSourceConfig(Map.of("hive.jdbc.url", "jdbc:server", "hive.jdbc.username", "u"));

        orm.init(ins);
        assertEquals("jdbc:server", orm.getSourceConfig().getConfig("hive.jdbc.url"));

        // init() is run again after the property is set, so the override applies on
        // re-initialisation.
        System.setProperty("HIVE.hive.jdbc.url", "jdbc:ini");
        orm.init(ins);
        assertEquals("jdbc:ini", orm.getSourceConfig().getConfig("hive.jdbc.url"));
        assertEquals("u", orm.getSourceConfig().getConfig("hive.jdbc.username"));
    }
}
