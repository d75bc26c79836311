/*
 * Gathers module usage counts and machine details at intervals and uploads them in encrypted form
 * to a statistics service. initComponent starts a scheduled task unless statistics are turned off
 * or the code runs in a test mode. The task first runs one minute after start and then every three
 * hours, and sends only if sending is allowed and the configured period has passed.
 * disposeComponent makes one last send when the period is set to idle time. Each send builds a
 * UsageBO, creates a fresh AES key and encrypts it with the RSA public key read once from
 * resources. Internal environments send by HTTP and fall back to an ODPS log upload through
 * private-cloud projects; other environments use only the ODPS log path. Only after a successful
 * send are the send time recorded and the day usage cleared in ModuleStatisticsManager.
 */
package com.aliyun.odps.studio.intellij.statistic;

import com.aliyun.odps.studio.integration.account.LoginUtil;
import com.aliyun.odps.studio.account.StudioUserAccount;
import com.aliyun.odps.studio.account.controller.OdpsAccountManager;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.model.ModuleBO;
import com.aliyun.odps.studio.component.model.ModuleDescriptor;
import com.aliyun.odps.studio.component.model.UsageBO;
import com.aliyun.odps.studio.component.util.AESUtil;
import com.aliyun.odps.studio.component.util.RSAUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.ide.LocalInfo;
import com.aliyun.odps.studio.ide.MyHttpClient;
import com.aliyun.odps.studio.ide.SendOdpsLogClient;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.option.UsageStatisticsSettings;
import com.aliyun.odps.studio.project.odps.Endpoint;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.concurrency.JobScheduler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.util.ResourceUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class StudioUsageCollector implements ApplicationComponent {
    private static final Logger LOG = Logger.getLogger(StudioUsageCollector.class);

    public static final String STAT_URL =
            String.format("%s/moduleStat",
                    "http://usage-stats.example/studio-service");

    /**
     * Scheduler delays in minutes: the first check runs one minute after start and later checks
     * run every 180 minutes. Whether a check actually sends is decided separately by isTimeToSend.
     */
    private static final int INIT_DELAY_IN_MIN = 1;
    private static final int NEXT_DELAY_IN_MIN = 3 * 60;

    private static final String PUBLIC_KEY_FILE = "RSAPublicKey";

    /**
     * Read once when the class is initialized; it stays empty if the resource is missing or cannot
     * be read.
     */
    private static String publicRsaKey = readPublicKey();

    private void runStatisticsService() {

        // With a fixed delay, the 180 minutes are counted from the end of one run to the start of
        // the next.
        JobScheduler.getScheduler().scheduleWithFixedDelay(() -> {
            if (isAllowSend() && isTimeToSend()) {
                sendUsageStatistics();
            }
        } , INIT_DELAY_IN_MIN, NEXT_DELAY_IN_MIN, TimeUnit.MINUTES);
    }

    private boolean isTimeToSend() {

        // check timestamp
        long timeDelta =
                System.currentTimeMillis() - ModuleStatisticsManager.getInstance().getLastSendTime();
        long sendPeriod = StudioSettingsManager.getInstance()
                .getStudioSettings().usageStatisticsSettings.deliveryPeriod.getPeriod();
        // Math.abs means a last send time lying in the future, for instance after the clock is set
        // back, also counts as elapsed once the gap exceeds the period. A stored time of 0 makes
        // the delta equal the full current epoch time, so a send happens at the first check unless
        // the period is longer than that.
        return Math.abs(timeDelta) > sendPeriod;
    }

    private boolean isAllowSend() {
        return StudioSettingsManager.getInstance()
                .getStudioSettings().usageStatisticsSettings.allowStatistics;
    }

    private void sendUsageStatistics() {

        // 1. gen usageBO
        UsageBO usageBO = genUsageBO();
        // A null result means no machine identifier was available. Nothing is sent and the stored
        // counts are kept for the next check.
        if (usageBO == null) {
            LOG.warn(StudioBundle.msg("studio.usage.statistics.collector.genUsageBO.warn"));
            return;
        }

        try {
            // 2. gen encrypted aes key
            String aesKey = AESUtil.genAESKey();
            String encryptedAESKey = RSAUtil.encryptByPublicKey(aesKey, publicRsaKey);

            // 3. send request
            if (sendUsageRequest(usageBO, aesKey, encryptedAESKey)) {
                // The timestamp taken when the report was built is recorded, rather than the time
                // of success. Day usage is cleared only on success, so counts from a failed send
                // are kept and go out with a later report.
                ModuleStatisticsManager.getInstance().setLastSendTime(usageBO.getSendTime());
                ModuleStatisticsManager.getInstance().clearDayUsage();
            }
        } catch (Exception e) {
            LOG.warn(StudioBundle.msg("studio.usage.statistics.collector.send.failed", e.getMessage()), e);
        }
    }

    private UsageBO genUsageBO() {

        UsageBO usageBO = new UsageBO();
        usageBO.setModuleList(genModuleBOs());
        usageBO.setSendTime(System.currentTimeMillis());
        // The report starts out marked internal; sendUsageByOdpsLog resets the flag to false when
        // the fallback path is taken.
        usageBO.setInternalUser(true);

        if (LoginUtil.isLogin()) {
            // Account details are added only while logged in; otherwise the user name and business
            // id are left unset.
            StudioUserAccount userAccount = (StudioUserAccount) OdpsAccountManager.getInstance().getAccountByName("STUDIO_USER_ACCOUNT");
            usageBO.setUserName(userAccount.getUserDetail().getAccountName());
            usageBO.setBusinessId(userAccount.getUserDetail().getBusinessId());
        }

        try {
            String umid = LocalInfo.getUmid();
            // A blank identifier cancels the whole report by returning null, and so does any
            // exception thrown while machine details are read.
            if (StringUtil.isBlank(umid)) {
                return null;
            }

            usageBO.setMacAddress(umid);
            usageBO.setOsInfo(LocalInfo.getOsInfo());
            usageBO.setJreInfo(LocalInfo.getJreInfo());
            usageBO.setIdeaInfo(LocalInfo.getIdeaInfo());

        } catch (Exception e) {
            LOG.warn(StudioBundle.msg("studio.usage.statistics.collector.getMacAddress.failed", e.getMessage()), e);
            return null;
        }
        return usageBO;
    }

    private List<ModuleBO> genModuleBOs() {

        List<ModuleBO> moduleBOList = new ArrayList<>();
        for (ModuleDescriptor moduleDescriptor : ModuleStatisticsManager.getInstance()
                .getTotalModuleDescriptors()
                ) {
            // One descriptor can expand into several ModuleBOs, so the list can be longer than the
            // number of descriptors.
            moduleBOList.addAll(moduleDescriptor.convertToModuleBOs());
        }
        return moduleBOList;
    }

    /**
     * Builds STAT_URL followed by a query of timestamp, key and signature. On any exception it
     * logs the error and returns the empty string, which sendUsageRequest then passes on as the
     * post URL.
     */
    private String genPostUrl(String encryptedAESKey) {

        String url = "";
        try {

            List<BasicNameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
            params.add(new BasicNameValuePair("key", encryptedAESKey));

            url = STAT_URL + "?" + addSignature(
                    URLEncodedUtils.format(params, StandardCharsets.UTF_8));
        } catch (Exception e) {

            LOG.warn(StudioBundle.msg("studio.usage.statistics.collector.genPostUrl.failed", e.getMessage()), e);
        }

        return url;
    }

    /**
     * The signature is the canonical query with key and signature left out, encrypted with the RSA
     * public key, URL-encoded and appended. If nothing is left to sign, the query is returned
     * without a signature.
     */
    private String addSignature(String encodedQuery) throws Exception {

        String toSignedQuery = genSignedQueryString(encodedQuery);
        if (StringUtil.isBlank(toSignedQuery)) {
            LOG.warn(StudioBundle.msg("studio.usage.statistics.collector.genSignature.failed"));
            return encodedQuery;
        }

        String signature = RSAUtil.encryptByPublicKey(toSignedQuery, publicRsaKey);
        return encodedQuery + "&signature=" + URLEncoder.encode(signature, "UTF-8");
    }

    /**
     * parseQuery returns a TreeMap, so the pairs come out sorted by name and the signed string
     * does not depend on parameter order. For the query timestamp=T&key=K the result is
     * "timestamp=T".
     */
    private String genSignedQueryString(String encodedQuery) throws UnsupportedEncodingException {

        StringBuilder result = new StringBuilder();

        for (Map.Entry<String, String> entry : parseQuery(encodedQuery).entrySet()) {
            if (entry.getKey().equals("key") || entry.getKey().equals("signature")) {
                continue;
            }
            result.append("&").append(entry.getKey()).append("=").append(entry.getValue());
        }

        // substring(1) drops the ampersand that was added in front of the first pair.
        return result.length() == 0 ? "" : result.substring(1);
    }

    private Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> parameters = new TreeMap<>();

        if (query != null) {
            String[] pairs = query.split("[&]");
            for (String pair : pairs) {
                String[] param = pair.split("[=]");
                // A pair that does not contain exactly one '=', such as "a" or "a=b=c", is
                // skipped. URLEncodedUtils encodes an '=' inside a value as %3D, so the pairs this
                // class builds split cleanly.
                if (param != null && param.length ==2 ) {
                    String key = URLDecoder.decode(param[0], "UTF-8");
                    String value = URLDecoder.decode(param[1], "UTF-8");
                    parameters.put(key, value);
                }
            }
        }

        return parameters;
    }

    @Override
    public void initComponent() {
        // No scheduling happens when the general usage-statistics setting is off, in a test
        // environment or in IDE unit-test mode. disposeComponent does not check these conditions;
        // it checks only isAllowSend.
        if (!StudioSettingsManager.getInstance().getStudioSettings()
                .generalSettings.isUseStatisticEnabled() ||
                Environment.isTestEnvironment() ||
                ApplicationManager.getApplication().isUnitTestMode()) {
            return;
        }

        runStatisticsService();
    }

    @Override
    public void disposeComponent() {
        // Only the IDLE_TIME period sends on shutdown, and it does so without checking how
        // recently the last send happened.
        if (isAllowSend() && StudioSettingsManager.getInstance().getStudioSettings()
                .usageStatisticsSettings.deliveryPeriod == UsageStatisticsSettings.SendPeriod.IDLE_TIME) { // send by fix idle time
            sendUsageStatistics();
        }
    }

    @NotNull
    @Override
    public String getComponentName() {
        return StudioUsageCollector.class.getName();
    }

    private static String readPublicKey() {
        String publicKey = "";
        try {
            // Looks for the PUBLIC_KEY_FILE resource under /key through this class's class loader;
            // a null result leaves the key empty.
            URL keyFile = ResourceUtil.getResource(StudioUsageCollector.class.getClassLoader(),
                    "/key", PUBLIC_KEY_FILE);
            if (keyFile == null) {
                return publicKey;
            }

            publicKey = ResourceUtil.loadText(keyFile);
        } catch (IOException e) {
            LOG.warn(StudioBundle.msg("studio.usage.statistics.collector.readPublicKey.failed", e.getMessage()),e);
        }

        return publicKey;
    }

    /**
     * In internal environments HTTP is tried first. A response other than 200, or any exception,
     * falls back to the ODPS log path, which is the only path in every other environment.
     */
    private boolean sendUsageRequest(UsageBO usageBO, String aesKey, String encryptedAESKey) {
        if (Environment.isInternal()) {

            // The timeouts are static fields shared by every caller of MyHttpClient. The old
            // values are saved here and restored in finally even when the fallback returns, so the
            // tighter 10 s read and 2 s connect limits stay confined to this request.
            final int oldReadTime = MyHttpClient.READ_TIME_OUT;
            final int oldConnectTime = MyHttpClient.CONNECT_TIME_OUT;
            try {
                final String postUrl = genPostUrl(encryptedAESKey);
                MyHttpClient.READ_TIME_OUT = 10*1000;
                MyHttpClient.CONNECT_TIME_OUT = 2*1000;
                int responseCode = MyHttpClient.doEncryptPostWithZip(postUrl, usageBO, aesKey);
                if (responseCode == 200) {
                    return true;
                } else {
                    LOG.warn(StudioBundle.msg("studio.usage.statistics.collector.sendByHttp.responseNot200.error", responseCode));
                }

                // http not 200 then send by odpslog
                return sendUsageByOdpsLog(usageBO, aesKey, encryptedAESKey);
            } catch (Exception e) {
                LOG.warn(StudioBundle.msg("studio.usage.statistics.collector.sendByHttp.failed", e.getMessage()), e);

                // http failed then send by odpslog
                return sendUsageByOdpsLog(usageBO, aesKey, encryptedAESKey);
            } finally {
                MyHttpClient.READ_TIME_OUT = oldReadTime;
                MyHttpClient.CONNECT_TIME_OUT = oldConnectTime;
            }
        }

        return sendUsageByOdpsLog(usageBO, aesKey, encryptedAESKey);
    }

    /**
     * Tries the projects in turn and stops at the first successful upload. A project with no
     * endpoint or a public-cloud endpoint is skipped, and false is returned when no project
     * succeeds or there are none.
     */
    private boolean sendUsageByOdpsLog(UsageBO usageBO, String aesKey, String encryptedAESKey) {
        // The flag is set before any project is tried, so it stays false even when every upload
        // fails.
        usageBO.setInternalUser(false);
        Collection<StudioOdpsProject> odpsProjects = StudioManager.getInstance().getStudioOdpsProjects().getProjects();

        for (StudioOdpsProject odpsProject : odpsProjects) {

            String endpoint = odpsProject.getProjectAccess().getEndPoint();
            if (endpoint == null || Endpoint.isPublicCloud(endpoint)) {
                continue;
            }

            if (SendOdpsLogClient.sendUsageByOdpsLog(usageBO, odpsProject, aesKey, encryptedAESKey)) {
                return true;
            }
        }

        return false;
    }
}
