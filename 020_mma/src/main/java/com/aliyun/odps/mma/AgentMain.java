/*
 * Runs a non-web Spring application as an agent that polls a server for instructions and acts on
 * them. main lets CmdArgParser validate the command line and copy the ini file into system
 * properties before the context starts. run registers the agent and waits for a data source when
 * no source id is configured, saving it back to the ini. It then obtains an agent key, sizes the
 * task manager and resets the source. After that it loops forever: each heartbeat reports free
 * workers, refreshes MMAInsOrm with the reply, and dispatches on its action to connection tests,
 * metadata scans, task submission, job stops or a context restart.
 */
package com.aliyun.odps.mma;

import com.aliyun.odps.mma.agent.instrument.MMAInsOrm;
import com.aliyun.odps.mma.agent.meta.MetaTaskExecutor;
import com.aliyun.odps.mma.agent.rest.MMAClient;
import com.aliyun.odps.mma.agent.task.TaskManager;
import com.aliyun.odps.mma.exception.RestException;
import com.aliyun.odps.mma.instrument.MMAInstrument;
import com.aliyun.odps.mma.instrument.StopJobAction;
import com.aliyun.odps.mma.task.Task;
import com.aliyun.tea.TeaException;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.ini4j.Wini;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.Banner;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class AgentMain implements CommandLineRunner {
    Logger logger = LoggerFactory.getLogger(AgentMain.class);
    @Autowired
    MMAClient mmaClient;
    @Autowired
    MetaTaskExecutor metaInsExecutor;
    @Autowired
    TaskManager taskManager;
    @Autowired
    ConfigurableApplicationContext appCtx;
    @Autowired
    MMAInsOrm mmaInsOrm;

    /**
     * Seconds slept between heartbeats and between retries in sleep(); 3 when agent.heartbeat_rate
     * is not set.
     */
    @Value("${agent.heartbeat_rate:3}")
    int heartBeatRate = 3;
    /**
     * Null when the ini has no mms.source_id; a null value sends run down the registration path.
     */
    @Value("${mms.source_id:#{null}}")
    private Long sourceId;

    /**
     * No default: CmdArgParser always sets agent.config_file before Spring starts, and run writes
     * an assigned source id back into this file.
     */
    @Value("${agent.config_file}")
    private String configFilePath;

    public static void main(String[] args) {
        CmdArgParser parser = new CmdArgParser();
        parser.parse(args);

        SpringApplicationBuilder builder = new SpringApplicationBuilder(AgentMain.class);
        builder.web(WebApplicationType.NONE)
               .bannerMode(Banner.Mode.OFF);
        SpringApplication app = builder.build();
        ConfigurableApplicationContext ctx = app.run(args);
        if (ctx.isRunning()) {
            SpringApplication.exit(ctx, (ExitCodeGenerator) () -> 0);
        }
    }

    @Override
    public void run(String... args) throws Exception {
        logger.info("agent start");

        if (Objects.isNull(sourceId)) {
            try {
                mmaClient.registerAgent();
            } catch (RestException e) {
                Throwable cause = e.getCause();
                if (cause instanceof TeaException) {
                    TeaException te = (TeaException) cause;
                    if ("400".equals(te.getCode())) {
                        logger.error(te.getMessage());
                    }
                } else {
                    logger.error("failed to register agent", e);
                }
            }

            // A null agent id means registration failed; returning ends run, so main then closes
            // the context.
            if (Objects.isNull(mmaClient.getAgentId())) {
                logger.error("cannot register agent to the mms server");
                return;
            }

            // The assigned id is handed to the client and stored under mms.source_id in the ini,
            // so a later start reads it through CmdArgParser and skips registration.
            Long sourceId = mmaClient.waitForDataSourceAttaching();
            mmaClient.setSourceId(sourceId.toString());

            File file = new File(configFilePath);
            Wini wini = new Wini(file);
            wini.put("mms", "source_id", sourceId);
            wini.store();
            // as CmdArgParser copies the ini, so a restarted context comes back with this source
            System.setProperty("mms.source_id", sourceId.toString());
        }

        // Zero is reported as the free worker count because the task manager is not initialised
        // yet. A RestException retries after one heartbeat; a null reply or STOP_AGENT ends the
        // process with status -1.
        while (true) {
            try {
                MMAInstrument mmaIns = mmaClient.getIns(0);
                if (Objects.isNull(mmaIns)) {
                    logger.error("cannot connect to server, please check access_id, access_key, source_id, endpoint");
                    System.exit(-1);
                }

                if (mmaIns.getAction().equals(MMAInstrument.Action.STOP_AGENT)) {
                    logger.error(mmaIns.getMsg());
                    System.exit(-1);
                }

                mmaClient.setAgentKey(mmaIns.getAgentKey());
                break;
            } catch (RestException e) {
                logger.error("cannot connect to server", e);
                sleep();
            }
        }

        while (true) {
            try {
                // taskManager.init must run before the main loop, which calls
                // getAvailableWorkerNum on every heartbeat.
                MMAInstrument mmaIns = mmaClient.getIns(0);
                taskManager.init(mmaIns.getMaxTaskNum());
                break;
            } catch (RestException e) {
                logger.error("cannot connect to server", e);
                sleep();
            }
        }

        mmaClient.requestUntilOk(mmaClient::resetSource);

        while (true) {
            // Sleeping first spaces every poll by heartBeatRate seconds. Both catch blocks only
            // log, so a failed request or a bad instruction never stops the loop.
            sleep();
            try {
                MMAInstrument mmaIns = mmaClient.getIns(taskManager.getAvailableWorkerNum());

                // Must precede the switch, because CONN_TEST, START_META_SCAN and START_TASK read
                // source type, config and tasks from mmaInsOrm.
                mmaInsOrm.init(mmaIns);

                // a changed worker count restarts the task manager and skips this round's action
                if (mmaIns.getMaxTaskNum() != null && mmaIns.getMaxTaskNum() != taskManager.getMaxWorkNum()) {
                    logger.info("max work num changed: from {} to {}", taskManager.getMaxWorkNum(), mmaIns.getMaxTaskNum());
                    taskManager.restart(mmaIns.getMaxTaskNum());
                    continue;
                }

                switch (mmaIns.getAction()) {
                    case CONN_TEST:
                        metaInsExecutor.testConn(
                                mmaIns.getConnTestTaskId(),
                                mmaInsOrm.getSourceType(),
                                mmaInsOrm.getSourceConfig()
                        );
                        break;
                    case RESTART_AGENT:
                        logger.warn("get restart instrument, start to restart agent..");
                        // restart closes this context and runs a new one on the same thread; the
                        // return keeps this instance from polling again afterwards.
                        restart();
                        return;
                    case START_META_SCAN:
                        metaInsExecutor.run(
                                mmaInsOrm.getMetaTaskId(),
                                mmaInsOrm.getSourceType(),
                                mmaInsOrm.getSourceConfig()
                        );
                        break;
                    case START_TASK:
                        List<Task> tasks = mmaInsOrm.getTasks();
                        taskManager.addTasks(tasks);
                        break;
                    case STOP_JOB:
                        // The ids are collected only for logging; stopJobs receives the full
                        // actions.
                        List<Long> jobIds = mmaIns.getStopJobActions().stream().map(StopJobAction::getJobId).collect(Collectors.toList());
                        logger.info("try to stop jobs: {}", jobIds);
                        taskManager.stopJobs(mmaIns.getStopJobActions());
                        logger.info("success to top jobs: {}", jobIds);
                        break;
                    default:
                        break;
                }

            } catch (RestException e) {
                logger.error("cannot connect to server", e);
            } catch (Exception e) {
                logger.error("get unexpected exception", e);
            }
        }
    }

    /**
     * ApplicationArguments is fetched before close because beans can no longer be read from a
     * closed context. The new application gets the same source args, and the mms.source_id system
     * property set during registration carries the source into it.
     */
    private void restart() {
        ApplicationArguments args = appCtx.getBean(ApplicationArguments.class);
        appCtx.close();

        SpringApplicationBuilder builder = new SpringApplicationBuilder(AgentMain.class);
        SpringApplication app = builder.build();
        app.setBannerMode(Banner.Mode.OFF);
        app.run(args.getSourceArgs());
    }

    private void sleep() {
        try {
            // An interrupt is ignored, so the caller carries on with its next step as if the full
            // delay had passed.
            TimeUnit.SECONDS.sleep(heartBeatRate);
        } catch (InterruptedException ignored) {
        }
    }
}
