/*
 * Reads the command line with JCommander and copies chosen ini entries into JVM system properties,
 * so Spring's ${...} placeholders can see them once the context starts. Any parse error, help
 * request, missing file, missing required key or read failure prints a message and exits with
 * status 1. It must run before Spring starts, and it also publishes the config file path so the
 * agent can later write to the same file.
 */
package com.aliyun.odps.mma;

import com.aliyun.odps.mma.agent.utils.SourceConfigList;
import com.aliyun.odps.mma.utils.ExceptionUtils;
import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.ini4j.Ini;
import org.springframework.util.StringUtils;

public class CmdArgParser {

    @Parameter(names = "--help", help = true)
    private boolean help;

    @Parameter(
            names = {"-c", "--config"},
            description = "the config file"
    )
    private String configFile;

    /**
     * Without -c the file is config.ini in the working directory; started from directory d, it
     * becomes d/config.ini. agent.config_file is set before the existence check, though a missing
     * file exits anyway.
     */
    public void parse(String[] args) {
        JCommander jCommander = JCommander.newBuilder().addObject(this).build();

        try {
            jCommander.parse(args);
        } catch (ParameterException e) {
            jCommander.usage();
            System.exit(1);
        }

        if (help) {
            jCommander.usage();
            System.exit(1);
        }

        String pwd = System.getProperty("user.dir");
        if (Objects.isNull(configFile)) {
            configFile = Paths.get(pwd, "config.ini").toString();
        }
        System.setProperty("agent.config_file", configFile);

        File file = new File(configFile);
        if (!file.isFile()) {
            System.err.printf("file %s is not exist\n", configFile);
            System.exit(1);
        }

        parseConfig();
    }

    private void parseConfig() {
        // sections and optionsOfSection are parallel arrays: index i pairs a section with its
        // option list, and only these keys are copied. Each property is named section.option; for
        // example access_id under mms becomes mms.access_id, and hive.jdbc.username under hive
        // becomes hive.hive.jdbc.username.
        String[] sections = {"mms", "agent", "hive"};
        String[][] optionsOfSection = {
                {"region", "endpoint", "access_id", "access_key", "source_id", "mc_endpoint", "mc_data_endpoint", "mc_tunnel_endpoint"},
                {"name", "http_conn_timeout", "http_conn_read_timeout", "debug", "heartbeat_rate", "is_in_vpc"},
                {
                        "hive.jdbc.username",
                        "hive.jdbc.password",
                        "hive.metastore.sasl.enabled",
                        "hive.metastore.kerberos.principal",
                        "hive.metastore.kerberos.keytab.file",
                        "java.security.krb5.conf",
                },
        };

        // Only the keys are checked, with containsKey; a required key absent from the ini stops
        // the process before any later key is read.
        Map<String, Boolean> required = new HashMap<String, Boolean>() {{
            put("mms.region", true);
            put("mms.access_id", true);
            put("mms.access_key", true);
            put("agent.name", true);
        }};

        try {
            Ini ini = new Ini(new File(configFile));

            for (int i = 0, n = sections.length; i < n; i++) {
                String section = sections[i];
                String[] options = optionsOfSection[i];
                for (String option : options) {
                    String value = ini.get(section, option);

                    String propertyName = String.format("%s.%s", section, option);
                    if (required.containsKey(propertyName) && Objects.isNull(value)) {
                        System.out.printf("%s is required\n", propertyName);
                        System.exit(1);
                    }

                    if (!Objects.isNull(value)) {
                        if ("endpoint".equals(option)) {
                            value = StringUtils.trimTrailingCharacter(value, '/');
                        }
                        System.setProperty(propertyName, value);
                    }
                }
            }

            // Per-source keys are copied as sourceName.key with no required check, and absent keys
            // are skipped. MMAInsOrm.init looks them up as the upper-cased source type name
            // followed by the key.
            Map<String, List<String>> sourceConfigs = SourceConfigList.getSourceConfigKeys();

            for (String sourceName : sourceConfigs.keySet()) {
                List<String> configKeys = sourceConfigs.get(sourceName);
                for (String key : configKeys) {
                    String value = ini.get(sourceName, key);
                    if (Objects.isNull(value)) {
                        continue;
                    }

                    System.setProperty(String.format("%s.%s", sourceName, key), value);
                }
            }
        } catch (IOException e) {
            System.err.printf("read %s failed with error msg %s\n", configFile, ExceptionUtils.getStackTrace(e));
            System.exit(1);
        }

        String sourceId = System.getProperty("mms.source_id");
        String agentName = System.getProperty("agent.name");
        // Runs after all properties are set, so a source id from the ini satisfies this rule even
        // when no agent name is given.
        if (Objects.isNull(sourceId) && Objects.isNull(agentName)) {
            System.err.println("agent.name must be set when mms.source_id is not given\n");
            System.exit(1);
        }

        String debugMode = System.getProperty("agent.debug", "false");
        // Only the exact string true turns on debug; any other value, or none, leaves devtools
        // properties off.
        if (Objects.equals(debugMode, "true")) {
            System.setProperty("spring.devtools.add-properties", "true");
        }
    }
}
