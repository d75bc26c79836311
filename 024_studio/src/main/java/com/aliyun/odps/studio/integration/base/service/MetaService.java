/*
 * Looks up project ownership details and user display names from a metadata HTTP service on behalf
 * of the logged-in user. Both public lookups return early on blank input or when
 * LoginUtil.isAliLogin() is false. Otherwise they send a GET through the shared HttpClientFacade,
 * with MetaRequestHandler as the request handler that adds the login cookies, and parse the JSON
 * body that getResult decodes. Failures are logged as warnings and turned into a fallback value,
 * so callers never see an exception from these lookups.
 */
package com.aliyun.odps.studio.integration.base.service;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.studio.account.BucUtil;
import com.aliyun.odps.studio.integration.account.LoginUtil;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.integration.httpclient.HttpClientFacade;
import com.aliyun.odps.studio.integration.httpclient.HttpClientUtils;
import com.aliyun.odps.studio.integration.httpclient.HttpMethod;
import com.aliyun.odps.studio.integration.httpclient.RequestHandler;
import com.aliyun.odps.studio.project.privilege.ProjectInfo;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

public class MetaService {

    /**
     * The %s receives the account only after getUserName URL-encodes it.
     */
    private String ACCOUNT_QUERY_URL = "http://meta.example/simba/account/query?account=%s";
    /**
     * The %s receives the project name unencoded, right after the "odps." prefix; for project
     * "abc" the query becomes guid=odps.abc.
     */
    private String PROJECT_INFO_URL = "http://meta.example/simba/metaApp/queryByGuid?guid=odps.%s";

    /**
     * Created eagerly; the private constructor makes getInstance the only way to reach it.
     */
    private static MetaService instance = new MetaService();
    /**
     * One facade serves every lookup made through the singleton.
     */
    private HttpClientFacade clientFacade = new HttpClientFacade(HttpClientUtils.createHttpClient());

    public static MetaService getInstance() {
        return instance;
    }


    private MetaService() {
    }

    /**
     * Never returns null: the ProjectInfo built from the name is returned as-is unless the reply
     * is 200 and carries a "data" object, in which case owner and bizLine are filled from
     * ownerName and bizLine.
     */
    public ProjectInfo getProjectInfo(String project) {
        ProjectInfo projectInfo = new ProjectInfo(project);
        // The negated isNotBlank means blank or null names skip the network call entirely.
        if (!StringUtil.isNotBlank(project)) {
            return projectInfo;
        } else if (!LoginUtil.isAliLogin()) {
            return projectInfo;
        }
        try {
            String url = String.format(PROJECT_INFO_URL, project);
            return clientFacade.access(url, HttpMethod.GET, new MetaRequestHandler(), response-> {
                        int status = response.getStatusLine().getStatusCode();
                        if (status == 200) {
                            String json = getResult(response);
                            JSONObject jsonObject = JSONObject.parseObject(json);
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            if (dataObject != null) {
                                projectInfo.setOwner(dataObject.getString("ownerName"));
                                projectInfo.setBizLine(dataObject.getString("bizLine"));
                            }
                        }
                        return projectInfo;
                    }
            );
        } catch (Exception e) {
            // Any failure lands here, from the request itself to JSON parsing, and yields the
            // unfilled ProjectInfo.
            StudioManager.getInstance().getStudioLogger().warn(MetaService.class, "getProjectOwner fail", e);
            return projectInfo;
        }
    }

    /**
     * Returns nickName, or name when nickName is blank; returns null for blank input, no login, a
     * non-200 status, a nonzero errCode, a missing "data" object, or any exception.
     */
    public String getUserName(String account) {
        if (!StringUtil.isNotBlank(account)) {
            return null;
        } else if (!LoginUtil.isAliLogin()) {
            return null;
        }
        try {
            // Encoding keeps the account a single query value; for example "a b" becomes "a+b".
            String url = String.format(ACCOUNT_QUERY_URL, URLEncoder.encode(account, "UTF-8"));
            return clientFacade.access(url, HttpMethod.GET, new MetaRequestHandler(), response-> {
                        int status = response.getStatusLine().getStatusCode();
                        if (status == 200) {
                            String json = getResult(response);
                            JSONObject jsonObject = JSONObject.parseObject(json);
                            // fastjson's getIntValue yields 0 for a missing key, so a body without
                            // errCode counts as success.
                            int errCode = jsonObject.getIntValue("errCode");
                            if (errCode == 0) {
                                JSONObject dataObject = jsonObject.getJSONObject("data");
                                if (dataObject != null) {
                                    String name = dataObject.getString("nickName");
                                    if (StringUtil.isBlank(name)) {
                                        name = dataObject.getString("name");
                                    }
                                    return name;
                                }
                            }
                        }
                        return null;
                    }
            );
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().warn(MetaService.class, "getUserNick fail", e);
            return null;
        }
    }

    /**
     * Uses the charset declared in the Content-Type header, falling back to UTF-8 only when the
     * response has no content type at all.
     */
    public static String getResult(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        ContentType contentType = ContentType.get(entity);
        Charset charset = contentType == null ? StandardCharsets.UTF_8 : contentType.getCharset();
        return EntityUtils.toString(entity, charset);
    }

    /**
     * Reads the cookies of LoginUtil's current login account each time a request is prepared, so
     * every request carries the latest login state.
     */
    private class MetaRequestHandler implements RequestHandler {

        @Override
        public void handle(HttpUriRequest request) {
            request.setHeader("Cookie", BucUtil.convertCookies(LoginUtil.getLoginAccount().getCookies()));
            request.setHeader("X-Requested-With", "XMLHttpRequest");
        }
    }
}
