/*
 * Client for a studio backend that fetches user details, access keys, project and region lists,
 * and profile photos. A single shared instance is rebound to whatever StudioUserAccount each
 * getInstance call passes in. That account's login type picks the base URL and photo URL, its
 * cookies authenticate TenantRequestHandler calls, and its access key signs the /signed endpoints
 * through TenantSignedRequestHandler. TenantResponseHanlder checks the status, unwraps the
 * RestResult envelope, converts its data with GSON, and by default writes Set-Cookie values back
 * into the account. Because studioUser is shared, every call uses the user most recently given to
 * getInstance.
 */
package com.aliyun.odps.studio.integration.base.service;

import com.alibaba.dap.cloudopenapi.CloudOpenAPIRequestSignature;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.aliyun.odps.studio.account.BucUtil;
import com.aliyun.odps.studio.account.StudioUserAccount;
import com.aliyun.odps.studio.account.model.Ak;
import com.aliyun.odps.studio.account.model.LoginType;
import com.aliyun.odps.studio.account.model.RestResult;
import com.aliyun.odps.studio.account.model.UserDetail;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.RSAUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.ide.StudioLogger;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.aliyun.odps.studio.integration.base.entity.DataWorksProject;
import com.aliyun.odps.studio.integration.base.entity.RegionInfo;
import com.aliyun.odps.studio.integration.httpclient.HttpAccessException;
import com.aliyun.odps.studio.integration.httpclient.HttpClientFacade;
import com.aliyun.odps.studio.integration.httpclient.HttpClientUtils;
import com.aliyun.odps.studio.integration.httpclient.HttpMethod;
import com.aliyun.odps.studio.integration.httpclient.RequestHandler;
import com.aliyun.odps.studio.integration.httpclient.ResponseHandler;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.calcite.avatica.util.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class TenantService {

    private static final StudioLogger logger = StudioManager.getInstance().getStudioLogger();
    /**
     * Dates arrive as epoch milliseconds; for example 0 becomes the instant 1970-01-01T00:00:00Z.
     */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, (JsonDeserializer) (jsonElement, type, jsonDeserializationContext) -> jsonElement == null ? null : new Date(jsonElement.getAsLong())).create();
    /**
     * The region sent by listRegionInfos for every user.
     */
    private static final String SHANGHAI_REGION_ID = "cn-shanghai";

    /**
     * Replaced on every getInstance call and read by the handlers when a request is made, not when
     * a handler is created.
     */
    private StudioUserAccount studioUser;
    private HttpClientFacade clientFacade = new HttpClientFacade(HttpClientUtils.createHttpClient());

    private static TenantService tenantService;

    private TenantService() {

    }

    /**
     * Rejects an account whose cookie map is null or has no values before touching the singleton.
     * The double-checked lock creates the instance once, and afterwards each call rebinds it to
     * the given user for all holders of the instance.
     */
    public static TenantService getInstance(StudioUserAccount studioUser) {
        if(studioUser.getCookies() == null || CollectionsUtil.isEmpty(studioUser.getCookies().values())) {
            throw new IllegalArgumentException("studio user's cookies can't be empty.");
        }

        if (tenantService == null) {
            synchronized (TenantService.class) {
                if (tenantService == null) {
                    tenantService = new TenantService();
                }
            }
        }

        tenantService.setStudioUser(studioUser);
        return tenantService;
    }

    private void setStudioUser(StudioUserAccount studioUser) {
        this.studioUser = studioUser;
    }

    /**
     * Cookie-authenticated GET of /tenant/getUserDetail. The response data is parsed into
     * UserDetail, and the account's cookies are updated from Set-Cookie.
     */
    public UserDetail getUserDeatil() throws Exception {
        String url = buildRequestUrl() + "/tenant/getUserDetail";
        Type type = new TypeReference<UserDetail>() {
        }.getType();
        return clientFacade.access(url, HttpMethod.GET, new TenantRequestHandler(), new TenantResponseHanlder<>(type));
    }

    /**
     * Only ALI_WORK takes the plain path; every other value, null included, goes through the
     * RSA-encrypted exchange.
     */
    public Ak getUserAk(LoginType loginType) throws Exception {
        if(loginType == LoginType.ALI_WORK) {
            return getUserAkByAliWork();
        }else {
            return getUserAkByAliyun();
        }
    }

    /**
     * Generates a new RSA key pair for each call and sends the public key as a query parameter.
     * The server's data comes back as a string, which TenantResponseHanlder returns untouched
     * because the target type is String. That string is Base64-decoded, decrypted with the
     * matching private key, and parsed as an Ak.
     */
    private Ak getUserAkByAliyun() throws Exception {
        Map<String, String> keyPair = RSAUtil.getKeyPair();
        String privateKey = keyPair.get("RSAPrivateKey");
        String publicKey = keyPair.get("RSAPublicKey");
        // Encoding keeps the key text intact as one query value.
        String url = buildRequestUrl() + "/tenant/getUserAk?publicKey=" + URLEncoder.encode(publicKey, "UTF-8");
        Type type = new TypeReference<String>() {
        }.getType();
        String encryptAkStr = clientFacade.access(url, HttpMethod.GET, new TenantRequestHandler(), new TenantResponseHanlder<>(type));

        byte[] encryptAkByte = Base64.decode(encryptAkStr);
        // new String(byte[]) decodes with the platform default charset.
        String akStr = new String(RSAUtil.decryptByPrivateKey(encryptAkByte, privateKey));
        return JSON.parseObject(akStr, Ak.class);
    }

    /**
     * The key arrives unencrypted and is parsed straight into Ak by the response handler.
     */
    private Ak getUserAkByAliWork() throws Exception {
        String url = buildRequestUrl() + "/tenant/getUserAk";
        Type type = new TypeReference<Ak>() {
        }.getType();
        return clientFacade.access(url, HttpMethod.GET, new TenantRequestHandler(), new TenantResponseHanlder<>(type));
    }

    /**
     * Same endpoint as listDataWorksProjects, but it sends baseId, maps to BaseSyncProject, and
     * passes updateCookie false so the signed reply leaves the account's cookies unchanged.
     */
    public List<BaseSyncProject> listD2Projects(String baseId) throws Exception {
        List<BasicNameValuePair> params = Lists.newArrayList();
        BasicNameValuePair baseIdPair = new BasicNameValuePair("baseId", baseId);
        params.add(baseIdPair);

        // URLEncodedUtils escapes the value; baseId "12 3" is sent as "baseId=12+3".
        String paramStr = URLEncodedUtils.format(params, "UTF-8");
        String requestUrl = buildRequestUrl() + "/signed/listOdpsProjects?" + paramStr;
        Type type = new TypeReference<ArrayList<BaseSyncProject>>() {
        }.getType();
        return clientFacade.access(requestUrl, HttpMethod.GET, new TenantSignedRequestHandler(),
                new TenantResponseHanlder<>(type, false));
    }

    /**
     * Signed request for projects in one region; it keeps the default updateCookie true.
     */
    public List<DataWorksProject> listDataWorksProjects(String regionId) throws Exception {
        List<BasicNameValuePair> params = Lists.newArrayList();
        BasicNameValuePair regionIdPair = new BasicNameValuePair("regionId", regionId);
        params.add(regionIdPair);

        String paramStr = URLEncodedUtils.format(params, "UTF-8");
        String requestUrl = buildRequestUrl() + "/signed/listOdpsProjects?" + paramStr;
        Type type = new TypeReference<ArrayList<DataWorksProject>>() {
        }.getType();
        return clientFacade.access(requestUrl, HttpMethod.GET, new TenantSignedRequestHandler(),
                new TenantResponseHanlder<>(type));
    }

    /**
     * Always queries with cn-shanghai as regionId, whatever region the user is in.
     */
    public List<RegionInfo> listRegionInfos() throws Exception {
        List<BasicNameValuePair> params = Lists.newArrayList();
        BasicNameValuePair regionIdPair = new BasicNameValuePair("regionId", SHANGHAI_REGION_ID);
        params.add(regionIdPair);

        String paramStr = URLEncodedUtils.format(params, "UTF-8");
        String requestUrl = buildRequestUrl() + "/signed/listRegion?" + paramStr;
        Type type = new TypeReference<ArrayList<RegionInfo>>() {
        }.getType();
        return clientFacade.access(requestUrl, HttpMethod.GET, new TenantSignedRequestHandler(),
                new TenantResponseHanlder<>(type));
    }

    /**
     * Returns a file path: the absolute path of the saved photo, or the bundled default icon's
     * path when baseId is blank, the download returns null, or anything throws. A missing
     * directory is created. An existing non-directory only triggers a warning, and the write that
     * follows then fails and falls back to the default.
     */
    public String saveProfilePhoto(String profilePhotoDir){
        String defaultProfilePath = TenantService.class.getResource("/icons/default_profile.png").getPath();
        String baseId = studioUser.getUserDetail().getBaseId();
        if(StringUtil.isBlank(baseId)) {
            logger.warn(TenantService.class, "can't save profile photo, user base id is empty.");
            return defaultProfilePath;
        }
        File saveDir = new File(profilePhotoDir);
        if(!saveDir.exists()) {
            saveDir.mkdirs();
        }else {
            if(!saveDir.isDirectory()) {
                logger.warn(TenantService.class, "save user profile photo failed, [" + profilePhotoDir + "] is not a directory.");
            }
        }
        try {
            byte[] data = getProfilePhoto(buildProtoUrl());
            if(data != null) {
                // CREATE plus TRUNCATE_EXISTING overwrites an earlier photo of the same user,
                // stored as baseId plus ".jpg" inside profilePhotoDir.
                Files.write(new File(profilePhotoDir, baseId + ".jpg").toPath(), data, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
                return new File(profilePhotoDir, baseId + ".jpg").getAbsolutePath();
            }else {
                logger.warn(TenantService.class, "user's " + baseId + " profile photo is empty.");
                return defaultProfilePath;
            }
        } catch (Exception e) {
            logger.warn(TenantService.class, "get user [" + baseId + "]'s profile failed, error: " + e.getMessage(), e);
            return defaultProfilePath;
        }
    }

    /**
     * ALI_WORK accounts address the photo by base id, and all others by account name.
     */
    private String buildProtoUrl() {
        if(studioUser.getLoginType() == LoginType.ALI_WORK) {
            return String.format("https://photo.example/photo/%s.jpg", studioUser.getUserDetail().getBaseId());
        }else {
            return String.format("https://account.example/common/header.htm?username=%s", studioUser.getUserDetail().getAccountName());
        }
    }

    /**
     * Cookie-authenticated download. A 200 status yields the raw body bytes, and any other status
     * throws HttpAccessException carrying that status. An I/O error while reading the body is
     * rethrown as HttpAccessException with its message.
     */
    private byte[] getProfilePhoto(String url) throws Exception {
        return clientFacade.access(url, HttpMethod.GET, new TenantRequestHandler(), response-> {
            int status = response.getStatusLine().getStatusCode();
            if(status == 200) {
                try {
                    return EntityUtils.toByteArray(response.getEntity());
                } catch (IOException e) {
                    throw new HttpAccessException("Read response entity failed." + e.getMessage());
                }
            }else {
                logger.warn(TenantService.class, "request failed, response code is " + status);
                throw new HttpAccessException(status, "response status code[" + status + "] ");
            }
        });
    }

    /**
     * ALI_WORK uses the internal service base and every other login type uses the HTTPS base.
     * Neither has a trailing slash, so callers append paths beginning with "/".
     */
    private String buildRequestUrl() {
        StringBuilder sb = new StringBuilder();
        if(studioUser.getLoginType() == LoginType.ALI_WORK) {
            sb.append("http://studio-service.example/studio-service");
        }else {
            sb.append("https://studio.example");
        }
        return sb.toString();
    }

    /**
     * Any status other than 200 throws. The body is decoded with the declared charset, or UTF-8
     * when no content type is given, and then parsed as RestResult. A result of 0 means success;
     * any other value throws an Exception carrying the server's message.
     */
    private class TenantResponseHanlder<T> implements ResponseHandler<T> {

        private Type type;
        /**
         * True unless the two-argument constructor is used, which only listD2Projects does, with
         * false.
         */
        private boolean updateCookie = true;

        public TenantResponseHanlder(Type type) {
            this.type = type;
        }

        public TenantResponseHanlder(Type type, boolean updateCookie) {
            this.type = type;
            this.updateCookie = updateCookie;
        }

        @Override
        public T handle(HttpResponse response) throws Exception {
            int status = response.getStatusLine().getStatusCode();
            if(status != 200) {
                logger.warn(TenantService.class, "request failed, response code is " + status);
                throw new HttpAccessException(status, "response status code[" + status + "] ");
            }
            HttpEntity entity = response.getEntity();
            ContentType contentType = ContentType.get(entity);
            Charset charset = contentType == null ? StandardCharsets.UTF_8 : contentType.getCharset();
            String resultStr = EntityUtils.toString(entity, charset);
            RestResult restResult = JSON.parseObject(resultStr, RestResult.class);
            if(restResult.getResult() == 0) {
                if(updateCookie) {
                    // Passes the parsed Set-Cookie headers of this reply to the account, so later
                    // cookie-authenticated requests send them.
                    studioUser.setCookies(BucUtil.parseHeaders(response.getHeaders("Set-Cookie")));
                }
                // A String target returns the data's toString() directly, bypassing Gson;
                // getUserAkByAliyun relies on this for its encrypted payload.
                if(type.getTypeName().equalsIgnoreCase(String.class.getName())) {
                    return (T)restResult.getData().toString();
                }
                // Re-serialises data to text and lets Gson build the target type, using the
                // epoch-millisecond Date adapter.
                return GSON.fromJson(restResult.getData().toString(), type);
            }else {
                throw new Exception(restResult.getMessage());
            }
        }
    }

    /**
     * Sends the current studioUser's cookies plus the X-Requested-With header on each request.
     */
    private class TenantRequestHandler implements RequestHandler {

        @Override
        public void handle(HttpUriRequest request) {
            request.setHeader("Cookie", BucUtil.convertCookies(studioUser.getCookies()));
            request.setHeader("X-Requested-With", "XMLHttpRequest");
        }
    }

    /**
     * Used only for /signed endpoints; authenticates with the account's access id and secret
     * instead of cookies.
     */
    private class TenantSignedRequestHandler implements RequestHandler {

        // Signs the request and rebuilds its URI with the signed query string
        @Override
        public void handle(HttpUriRequest request) {
            StringBuilder sb = new StringBuilder();
            sb.append(request.getURI().getScheme()).append("://").append(request.getURI().getHost());
            // getPort() returns -1 when the URI has no explicit port, and then no port is written.
            if(request.getURI().getPort() != -1) {
                sb.append(":").append(request.getURI().getPort());
            }
            String requestPath = request.getURI().getPath();
            if(requestPath.startsWith("/")){
                sb.append(requestPath);
            }else {
                sb.append("/").append(requestPath);
            }
            // Requests that are not HttpRequestBase are sent unsigned and unchanged.
            if(request instanceof HttpRequestBase) {
                HttpRequestBase baseRequest = (HttpRequestBase)request;
                try {
                    CloudOpenAPIRequestSignature.genAndConfigSignature(baseRequest,
                            studioUser.getAkAccess().getAccessId(), studioUser.getAkAccess().getAccessSecret());
                    // The query is read after signing so that the rebuilt URI carries what
                    // genAndConfigSignature set; a "?" is added only when the query lacks one.
                    String rawQuery = baseRequest.getURI().getRawQuery();
                    if(rawQuery.startsWith("?")) {
                        sb.append(rawQuery);
                    }else {
                        sb.append("?").append(rawQuery);
                    }
                    baseRequest.setURI(new URI(sb.toString()));
                } catch (Exception e) {
                    // Any signing or URI error becomes an HttpAccessException, which stops the
                    // request.
                    throw new HttpAccessException("signed request failed, " + e.getMessage());
                }
            }
        }
    }
}
