/*
 * Builds a SetCommand over a proxied connection and a compile command holding one macro. It then
 * checks which statements parseSetAndAliasStatement accepts, and where each accepted setting
 * lands: the job's setting map, the connection's security settings or the alias table.
 * getTaskConfig is read back as JSON, and toSetCommand is checked to turn those settings back into
 * set statements. The securityConfigs list is shared by the proxy and the assertions; JUnit makes
 * a new test instance for each test, so it starts empty every time.
 */
package com.aliyun.odps.studio.job.submit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.studio.job.odps.OdpsEx;
import com.aliyun.odps.studio.option.CompilerSettings;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;

public class SetCommandTest {
    private final List<String> securityConfigs = new ArrayList<>();

    /** A command of a job with macro d=1; the connection records the security settings it is given. */
    private SetCommand setCommand() {
        // Only setSecurityConfig is recorded, as "key=value", and it returns the proxy itself; any
        // other call on the connection returns null.
        OdpsEx odps = (OdpsEx) Proxy.newProxyInstance(OdpsEx.class.getClassLoader(), new Class<?>[] {OdpsEx.class},
            (proxy, method, args) -> {
                if (method.getName().equals("setSecurityConfig")) {
                    securityConfigs.add(args[0] + "=" + args[1]);
                    return proxy;
                }
                return null;
            });
        StudioCompileCommand compileCommand = new StudioCompileCommand();
        Properties macros = new Properties();
        macros.setProperty("d", "1");
        compileCommand.setMacros(macros);
        compileCommand.setCompilerSettings(new CompilerSettings());
        return new SetCommand(odps, compileCommand, "Studio(1.0)");
    }

    @Test
    public void setAndAliasStatements() {
        SetCommand set = setCommand();
        // The macro d=1 becomes the substitution variables setting, and the third constructor
        // argument becomes the user agent.
        assertEquals("d=1", set.getSettingMap().get("odps.sql.subst.variables"));
        assertEquals("Studio(1.0)", set.getSettingMap().get("odps.idata.useragent"));

        assertTrue(set.parseSetAndAliasStatement("set odps.instance.priority = 3;"));
        assertEquals(Integer.valueOf(3), set.getPriority());
        // Security keys go to the project's security settings, not to the job's flags.
        assertTrue(set.parseSetAndAliasStatement("SET ProjectProtection=true;"));
        assertEquals(Arrays.asList("ProjectProtection=true"), securityConfigs);
        assertFalse(set.getSettingMap().containsKey("ProjectProtection"));
        assertTrue(set.parseSetAndAliasStatement("alias src=prj.t1;"));
        assertFalse(set.parseSetAndAliasStatement("select 1;"));
        // Without its closing semicolon the statement is not accepted as a set statement.
        assertFalse(set.parseSetAndAliasStatement("set a = 1"));
        assertNull(set.getCluster());

        Map<String, String> config = set.getTaskConfig("job1");
        JSONObject settings = new JSONObject(config.get("settings"));
        assertEquals("3", settings.getString("odps.instance.priority"));
        assertEquals("job1", settings.getString("odps.sql.script.filepath"));
        assertEquals("prj.t1", new JSONObject(config.get("aliases")).getString("src"));

        // toSetCommand works from the JSON settings text: priority 3 gives "set
        // odps.instance.priority=3;", and the user agent key is left out.
        String statements = SetCommand.toSetCommand(config.get("settings"));
        assertTrue(statements.contains("set odps.instance.priority=3;"));
        assertFalse(statements.contains("useragent"));
    }

    @Test
    public void settingsDocumentsLoad() {
        assertFalse(SetCommand.allSetProperties.isEmpty());
        assertFalse(SetCommand.allSetProjectProperties.isEmpty());
    }
}
