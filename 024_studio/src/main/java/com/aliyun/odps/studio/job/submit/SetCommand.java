/*
 * Collects the settings and aliases that go with a submitted SQL job and turns them into its task
 * configuration. The constructor seeds the flag set with a user agent and the flags gathered from
 * a StudioCompileCommand. parseSetAndAliasStatement then absorbs SET and ALIAS statements one at a
 * time, sends security keys to the OdpsEx and records priority and cluster. getTaskConfig
 * serialises both sets as JSON.
 */
package com.aliyun.odps.studio.job.submit;

import com.aliyun.odps.studio.integration.account.LoginUtil;
import com.aliyun.odps.studio.common.OdpsFlag;
import com.aliyun.odps.studio.common.OdpsFlagSet;
import com.aliyun.odps.studio.common.OdpsFlags;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.job.odps.OdpsEx;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SetCommand {
    /**
     * Each entry reads "key = value"; Properties is a hash table, so the order does not follow the
     * resource file.
     */
    public final static List<String> allSetProperties = loadAllSetProperties();
    public final static List<String> allSetProjectProperties = loadAllSetProjectProperties();
    /**
     * SET keys that go to OdpsEx.setSecurityConfig instead of the flag set; they are compared in
     * upper case.
     */
    private static List<String> aclList = Arrays.asList(
        "OBJECTCREATORHASACCESSPERMISSION", "OBJECTCREATORHASGRANTPERMISSION",
        "CHECKPERMISSIONUSINGACL",
        "CHECKPERMISSIONUSINGPOLICY", "PROJECTPROTECTION", "LABELSECURITY"
    );

    // pattern check
    private static final Pattern SET_PATTERN = Pattern.compile("^SET\\s+(\\S+)\\s*=\\s*(\\S+).*;+\\s*$",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern ALIAS_PATTERN = Pattern.compile("^ALIAS\\s+(\\S+)\\s*=\\s*(\\S+).*;+\\s*$",
        Pattern.CASE_INSENSITIVE);


    /**
     * Replaced whenever a security key is set, because setSecurityConfig returns the OdpsEx to use
     * from then on.
     */
    private OdpsEx odps;
    private Integer priority;
    private String cluster;
    private OdpsFlagSet _flagsSet = OdpsFlagSet.create();
    private OdpsFlagSet _aliasSet = OdpsFlagSet.create();

    SetCommand(OdpsEx odps, StudioCompileCommand compileCommand, String studioVersionString) {
        this.odps = odps;
        _flagsSet.add(OdpsFlags.Studio.USER_AGENT.as(studioVersionString));
        _flagsSet.addAll(gatherFlags(compileCommand, true));
    }

    /**
     * Builds flags in a fixed order. It adds the login biz id if it is not blank, then the
     * compiler settings, the command's properties and its additional properties. When includeMacro
     * is set, it also adds the macro substitution string if that is not blank.
     */
    public static OdpsFlagSet gatherFlags(StudioCompileCommand compileCommand, boolean includeMacro) {
        OdpsFlagSet result = OdpsFlagSet.create();

        String bizId = LoginUtil.getBizId();
        if (StringUtil.isNotBlank(bizId)) {
            result.add(OdpsFlags.Job.ODPS_BIZ_ID.as(bizId));
        }
        result.addAll(compileCommand.getCompilerSettings().toFlagSet());
        result.addAll(OdpsFlagSet.create(compileCommand.getProperties()));
        result.addAll(OdpsFlagSet.create(compileCommand.getAdditionalProperties()));
        if (includeMacro) {
            String subst = VariableSubstitution.subst(compileCommand.getMacros());
            if (subst != null && !subst.trim().isEmpty()) {
                result.add(OdpsFlags.Sql.ODPS_SQL_VARIABLE_SUBST.as(subst));
            }
        }
        return result;
    }

    /**
     * Parses a JSON object of setting names and values and renders it as SET text through
     * toSql(true). The user-agent and user-env keys are dropped, so those two never appear in the
     * output. Malformed JSON throws JSONException.
     */
    public static String toSetCommand(String settingsJson) throws JSONException {
        OdpsFlagSet result = OdpsFlagSet.create();
        JSONObject jsonObject = new JSONObject(settingsJson);
        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (OdpsFlags.Studio.USER_AGENT.getName().equals(key) ||
                OdpsFlags.Studio.USER_ENV.getName().equals(key)) {
                continue;
            }
            String value = jsonObject.getString(key);
            result.add(OdpsFlag.set(key).as(value));
        }
        return result.toSql(true);
    }

    public static boolean isScriptMode(OdpsFlagSet flagSet) {
        return flagSet != null && flagSet.contains(OdpsFlags.ODPS_SCRIPT_MODE_FLAG);
    }

    boolean isScriptMode() {
        return isScriptMode(_flagsSet);
    }

    /**
     * Returns true when the statement is a SET or ALIAS statement and was absorbed, and false
     * otherwise; SET is tried first. The statement must end in a semicolon, and the first
     * non-blank token on each side of '=' is taken. So "set a.b = 1 extra;" gives key "a.b" and
     * value "1", while "set a.b = 1" matches nothing.
     */
    boolean parseSetAndAliasStatement(String commandString) {
        Matcher setMatcher = SET_PATTERN.matcher(commandString);
        if (setMatcher.find()) {
            String key = setMatcher.group(1);
            String value = setMatcher.group(2);
            // Security keys are not added to the flag set, so they never reach the task settings.
            if (aclList.contains(key.toUpperCase())) {
                // set acl
                odps = odps.setSecurityConfig(key, value);
            } else {
                OdpsFlag odpsFlag = OdpsFlag.set(key).as(value);
                _flagsSet.add(odpsFlag);
                // A non-numeric priority makes parseInt throw NumberFormatException out of this
                // method after the flag has already been added.
                if (OdpsFlags.Job.ODPS_INSTANCE_PRIORITY.hasSameKeyWith(odpsFlag)) {
                    priority = Integer.parseInt(value);
                } else if (OdpsFlags.Job.ODPS_RUNNING_CLUSTER.hasSameKeyWith(odpsFlag)) {
                    cluster = value;
                }
            }
            return true;
        }

        Matcher aliasMatcher = ALIAS_PATTERN.matcher(commandString);
        if (aliasMatcher.find()) {
            String key = aliasMatcher.group(1);
            String value = aliasMatcher.group(2);
            _aliasSet.add(OdpsFlag.set(key).as(value));
            return true;
        }
        return false;
    }

    /**
     * Adds the script-name flag to the shared flag set before serialising it, so the set and later
     * getSettingMap results keep that flag. The result holds two JSON strings, under "settings"
     * and "aliases".
     */
    public HashMap<String, String> getTaskConfig(String jobName) {

        HashMap<String, String> taskConfig = Maps.newHashMap();

        _flagsSet.add(OdpsFlags.Sql.ODPS_SQL_SCRIPT_NAME.as(jobName));
        JSONObject settingsJs = new JSONObject(_flagsSet.toStringStringMap());
        taskConfig.put("settings", settingsJs.toString());

        // alias
        JSONObject aliasJs = new JSONObject(_aliasSet.toStringStringMap());
        taskConfig.put("aliases", aliasJs.toString());

        return taskConfig;
    }

    public Map<String, String> getSettingMap() {
        return _flagsSet.toStringStringMap();
    }

    Integer getPriority() {
        return priority;
    }

    String getCluster() {
        return cluster;
    }

    /**
     * Any failure is logged and yields whatever was collected, usually an empty list. This
     * includes a missing resource, whose null stream makes the InputStreamReader constructor
     * throw; loadAllSetProjectProperties behaves the same way.
     */
    private static List<String> loadAllSetProperties() {
        List<String> result = new ArrayList<>();
        try {
            InputStream is = SetCommand.class.getResourceAsStream("/document/set.properties");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            Properties properties = new Properties();
            properties.load(br);
            properties.forEach((key, value) -> result.add(key + " = " + value));
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().error(SetCommand.class, "loadAllSetProperties fail", e);
        }
        return result;
    }

    private static List<String> loadAllSetProjectProperties() {
        List<String> result = new ArrayList<>();
        try {
            InputStream is = SetCommand.class.getResourceAsStream("/document/setproject.properties");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            Properties properties = new Properties();
            properties.load(br);
            properties.forEach((key, value) -> result.add(key + " = " + value));
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().error(SetCommand.class, "loadAllSetProjectProperties fail", e);
        }
        return result;
    }
}
