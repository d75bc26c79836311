/*
 * Holds the latest instruction from the server and turns it into the config objects the rest of
 * the agent uses. AgentMain calls init on every heartbeat before it dispatches, and the getters
 * read from the stored instruction, so none of them may be called before the first init. init
 * rebuilds the source config whenever the instruction carries one and lets local ini values
 * override it. For Hive sources with SASL it also prepares the Kerberos keytab, krb5 and JAAS
 * files, caching what it last wrote. The destination config is built once from ini credentials,
 * and the server only fills its empty endpoints. getTasks attaches these shared objects to each
 * task.
 */
package com.aliyun.odps.mma.agent.instrument;

import com.aliyun.odps.mma.agent.rest.MMAClient;
import com.aliyun.odps.mma.agent.utils.FileUtils;
import com.aliyun.odps.mma.agent.utils.GssJaasFile;
import com.aliyun.odps.mma.config.DstOdpsConfig;
import com.aliyun.odps.mma.config.SourceConfig;
import com.aliyun.odps.mma.config.SourceConfigUtils;
import com.aliyun.odps.mma.constant.SourceType;
import com.aliyun.odps.mma.exception.RestException;
import com.aliyun.odps.mma.instrument.MMAInstrument;
import com.aliyun.odps.mma.meta.schema.SchemaUtils;
import com.aliyun.odps.mma.task.Task;
import com.aliyun.odps.mma.task.TaskStatusUpdaterInter;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MMAInsOrm {
    Logger logger = LoggerFactory.getLogger(MMAInsOrm.class);
    @Autowired
    SourceConfigUtils scUtils;
    @Autowired
    TaskStatusUpdaterInter taskStatusUpdater;
    @Autowired
    SchemaUtils schemaUtils;
    @Autowired
    MMAClient mmaClient;

    /**
     * Replaced on every init; null until the first one.
     */
    MMAInstrument ins;
    /**
     * A single instance shared by every task across heartbeats, so later endpoint fills are seen
     * by tasks already handed out.
     */
    DstOdpsConfig dstOdpsConfig = new DstOdpsConfig();
    /**
     * Replaced only when an instruction carries a source config; otherwise the previous object
     * stays. Each task keeps the instance it was given in getTasks.
     */
    SourceConfig sourceConfig;

    /**
     * Remember the principal and file ids last applied, so an unchanged value skips the download
     * or JAAS rewrite on later heartbeats.
     */
    String kerberosPrincipal;
    String kerberosKeyTabHash;
    String kerberosKrb5ConfigHash;

    /**
     * Endpoints missing from the ini arrive as null. Any endpoint set here wins over the server's
     * value, because init only fills endpoints that are still null.
     */
    public MMAInsOrm(
            @Value("${mms.access_id}") String accessId,
            @Value("${mms.access_key}") String accessKey,
            @Value("${mms.mc_endpoint:#{null}}") String mcEndpoint,
            @Value("${mms.mc_data_endpoint:#{null}}") String mcDataEndpoint,
            @Value("${mms.mc_tunnel_endpoint:#{null}}") String mcTunnelEndpoint
    ) {
        dstOdpsConfig.openMemMode();
        dstOdpsConfig.setMcAuthAccessId(accessId);
        dstOdpsConfig.setMcAuthAccessKey(accessKey);
        dstOdpsConfig.setMcEndpoint(mcEndpoint);
        if (Objects.nonNull(mcEndpoint)) {
            dstOdpsConfig.setMcEndpoint(mcEndpoint);
        }
        if (Objects.nonNull(mcDataEndpoint)) {
            dstOdpsConfig.setMcDataEndpoint(mcDataEndpoint);
        }
        if (Objects.nonNull(mcTunnelEndpoint)) {
            dstOdpsConfig.setMcTunnelEndpoint(mcTunnelEndpoint);
        }
    }

    public void init(MMAInstrument ins) throws RestException, IOException {
        this.ins = ins;

        if (Objects.nonNull(ins.getSourceConfig())) {
            SourceType sourceType = getSourceType();
            sourceConfig = scUtils.newSourceConfig(sourceType, getSourceId().toString());
            sourceConfig.openMemMode();
            // The config is filled from the server's map before the ini overlay below, so ini
            // values take precedence.
            sourceConfig.initFromMap(ins.getSourceConfig());

            // values from the local ini file override the server's config
            String sourceTypeName = sourceType.toString().toUpperCase();
            for (String key : sourceConfig.getConfigKeys()) {
                // For a source type whose name upper-cases to HIVE, key hive.jdbc.username is read
                // from the property HIVE.hive.jdbc.username.
                String iniValue = System.getProperty(String.format("%s.%s", sourceTypeName, key));
                if (Objects.nonNull(iniValue)) {
                    sourceConfig.setConfig(key, iniValue);
                }
            }

            switch (sourceType) {
                case HIVE:
                case HIVE_OSS:
                    boolean saslEnabled = sourceConfig.getBoolean("hive.metastore.sasl.enabled");
                    // Without SASL no Kerberos files are touched for this heartbeat.
                    if (!saslEnabled) {
                        break;
                    }

                    String keyTabPath = sourceConfig.getConfig("hive.metastore.kerberos.keytab.file");
                    String krb5Path = sourceConfig.getConfig("java.security.krb5.conf");
                    String principal = sourceConfig.getConfig("hive.metastore.kerberos.principal");

                    // The server's file is used only when no local keytab path is set. The keytab
                    // is downloaded to hive.keytab in the working directory only when its fileId
                    // differs from the last one written. The path is pointed at hive.keytab even
                    // when no download was needed, and a map without fileId leaves the path unset.
                    if (Objects.isNull(keyTabPath)) {
                        Map<String, String> keyTabFile = sourceConfig.getMap("hive.metastore.kerberos.keytab.file.id");
                        String keyTabHash = keyTabFile.get("fileId");
                        if (Objects.nonNull(keyTabHash)) {
                            if (!Objects.equals(keyTabHash, kerberosKeyTabHash)) {
                                byte[] keyTabContent = mmaClient.getFile(keyTabHash);
                                FileUtils.writeFile("hive.keytab", keyTabContent);
                                kerberosKeyTabHash = keyTabHash;
                            }

                            sourceConfig.setConfig("hive.metastore.kerberos.keytab.file", "hive.keytab");
                        }

                    }

                    // Same scheme as the keytab: krb5.conf is fetched only when no local path is
                    // set and the fileId has changed.
                    if (Objects.isNull(krb5Path)) {
                        Map<String, String> krb5File = sourceConfig.getMap("java.security.krb5.conf.file.id");
                        String krb5Hash = krb5File.get("fileId");
                        if (Objects.nonNull(krb5Hash)) {
                            if (!Objects.equals(krb5Hash, kerberosKrb5ConfigHash)) {
                                byte[] krb5Content = mmaClient.getFile(krb5Hash);
                                FileUtils.writeFile("krb5.conf", krb5Content);
                                kerberosKrb5ConfigHash = krb5Hash;
                            }
                            sourceConfig.setConfig("java.security.krb5.conf", "krb5.conf");
                        }
                    }

                    // A missing principal ends the process with status -1, before any JAAS file is
                    // written.
                    if (Objects.isNull(principal)) {
                        logger.error("hive.metastore.kerberos.principal cannot be empty");
                        System.exit(-1);
                    }
                    // The JAAS file is rewritten only when the principal differs from the cached
                    // one. It uses the local keytab path if given, otherwise hive.keytab.
                    if (!Objects.equals(principal, kerberosPrincipal)) {
                        this.kerberosPrincipal = principal;
                        GssJaasFile.update(principal, Objects.isNull(keyTabPath) ? "hive.keytab" : keyTabPath);
                    }

                    // With SASL on, the login config always points at the relative gss-jaas.conf.
                    sourceConfig.setConfig("java.security.auth.login.config", "gss-jaas.conf");
                    break;
                default:
                    break;
            }
        }

        if (Objects.nonNull(ins.getDstOdpsConfig())) {
            Map<String, Object> dstOdpsConfigMap = ins.getDstOdpsConfig();
            // Each endpoint is filled only while it is null. Once set, from the ini or from a
            // first server reply, later server values for it are not applied.
            if (Objects.isNull(dstOdpsConfig.getMcEndpoint())) {
                dstOdpsConfig.setMcEndpoint((String) (dstOdpsConfigMap.get(DstOdpsConfig.MC_ENDPOINT)));
            }

            if (Objects.isNull(dstOdpsConfig.getConfig(DstOdpsConfig.MC_DATA_ENDPOINT))){
                dstOdpsConfig.setMcDataEndpoint((String) (dstOdpsConfigMap.get(DstOdpsConfig.MC_DATA_ENDPOINT)));
            }

            if (Objects.isNull(dstOdpsConfig.getConfig(DstOdpsConfig.MC_TUNNEL_ENDPOINT))) {
                dstOdpsConfig.setMcTunnelEndpoint((String) (dstOdpsConfigMap.get(DstOdpsConfig.MC_TUNNEL_ENDPOINT)));
            }
        }
    }

    public Long getSourceId() {
        return ins.getSourceId();
    }

    public SourceType getSourceType() {
        return ins.getSourceType();
    }

    public Long getMetaTaskId() {
        return ins.getMetaTaskId();
    }

    /**
     * Changes the task objects inside the stored instruction and returns that same list. Each task
     * gets the current source id and type plus references to the shared sourceConfig and
     * dstOdpsConfig, the status updater and the schema utilities.
     */
    public List<Task> getTasks() {
        Long sourceId = getSourceId();
        SourceType sourceType = getSourceType();

        for (Task task : ins.getTasks()) {
            task.setSourceId(sourceId);
            task.setSourceType(sourceType);
            task.setSourceConfig(sourceConfig);
            task.setDstOdpsConfig(dstOdpsConfig);
            task.setStatusUpdater(taskStatusUpdater);
            task.setSchemaUtils(schemaUtils);
        }

        return ins.getTasks();
    }

    public SourceConfig getSourceConfig() {
        return sourceConfig;
    }

}
