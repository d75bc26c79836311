/*
 * Base for InstanceEx implementations loaded from a file path, plus a factory that picks the
 * concrete class. The factory first checks that the path names an existing regular file. It then
 * reads the start of the JSON for a version of logview_2.0, which selects OfflineLogviewInstance,
 * and otherwise builds a FileSystemInstance. Both subclasses pass through this constructor, which
 * stores the path and then calls the subclass's loadInstance. getQueryParam is a shared helper
 * that extracts one decoded parameter from a URL query string.
 */
package com.aliyun.odps.studio.job.odps;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;
import com.aliyun.odps.studio.job.odps.server.FileSystemInstance;
import com.aliyun.odps.studio.job.odps.server.OfflineLogviewInstance;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public abstract class AbstractOfflineInstanceEx implements InstanceEx {
    
    /** 文件路径 */
    protected String filePath;

    /**
     * loadInstance runs inside this constructor, before the subclass's field initializers and
     * constructor body. An override must therefore not rely on subclass fields being set yet,
     * though filePath is already assigned.
     */
    public AbstractOfflineInstanceEx(String filePath) throws Exception {
        this.filePath = filePath;
        loadInstance(filePath);
    }

    protected abstract void loadInstance(String filePath) throws Exception;

    /**
     * Drops the first character, expected to be '?', splits the rest on '&' and URL-decodes both
     * sides of each pair as UTF-8; for "?a=1&b=x%20y" and key b it returns "x y". A blank string
     * or a decoding failure yields "", while an absent key yields null. Pairs with no '=' or an
     * empty name are skipped, and a repeated name keeps its last value.
     */
    public String getQueryParam(String queryParamsStr, String key) {

        if (StringUtil.isBlank(queryParamsStr)) {
            return "";
        }

        queryParamsStr = queryParamsStr.substring(1);

        Map<String, String> params = new HashMap<>();
        try {
            for (String pair : queryParamsStr.split("&")) {
                int idx = pair.indexOf("=");
                if (idx > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                            URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            StudioManager.getInstance().getStudioLogger().warn(AbstractOfflineInstanceEx.class, "Parse logview url query failed", e);
            return "";
        }
        return params.get(key);
    }

    /** 离线logview对象创建工厂类 */
    public static class OfflineLogviewFactory {

        /** json factory */
        private static final JsonFactory JSON_FACTORY = new JsonFactory();

        public static AbstractOfflineInstanceEx createOfflineLogview(String filePath) throws Exception {

            // The path is checked first so that an empty, missing or non-file path gets a clear
            // message, instead of surfacing only as a wrapped IOException from the parser.
            verifyPath(filePath);

            if (isNewLogview(filePath)) {
                return new OfflineLogviewInstance(filePath);
            }else {
                return new FileSystemInstance(filePath);
            }
        }

        private static void verifyPath(String filePath) throws StudioOdpsException {
            if (StringUtil.isBlank(filePath)) {
                throw new IllegalArgumentException(StudioBundle.msg("jobExplorerView.info.openLogview.emptyPath"));
            }

            File file = new File(filePath);
            if (!file.exists()) {
                throw new StudioOdpsException(StudioBundle.msg("jobExplorerView.info.openLogview.invalidPath", filePath));
            }

            if (!file.isFile()) {
                throw new StudioOdpsException(StudioBundle.msg(
                                "jobExplorerView.info.openLogview.invalid.fileType", filePath));
            }
        }

        /** 只检查文件开头的几个token，判断version字段是否为logview 2.0 */
        private static boolean isNewLogview(String filePath) throws StudioOdpsException {

            try {

                boolean isNewLogview = false;
                JsonParser jsonParser = JSON_FACTORY.createJsonParser(new File(filePath));
                int count = 5;

                // nextToken runs before count is tested, so at most five tokens are inspected,
                // starting with START_OBJECT. A version field placed after the first two scalar
                // fields, or after a nested value, is never reached, and the file is treated as
                // the older format.
                while (jsonParser.nextToken() != JsonToken.END_OBJECT && count-- > 0) {
                    String fieldName = jsonParser.getCurrentName();
                    if ("version".equals(fieldName)) {
                        jsonParser.nextToken();
                        // The value is compared ignoring case, so "LOGVIEW_2.0" also counts as
                        // new, and any other value ends the scan with false.
                        if ("logview_2.0".equalsIgnoreCase(jsonParser.getText())) {
                            isNewLogview = true;
                        }
                        break;
                    }
                }
                jsonParser.close();
                return isNewLogview;
            }catch (IOException ie) {
                throw new StudioOdpsException("read logview 2.0 offline file failed, error: " + ie.getMessage());
            }
        }

    }
}
