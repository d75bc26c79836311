/*
 * Holds shared constants for the sync integration: URL strings, two format templates and a regex
 * that splits a script path by sync type.
 */
package com.aliyun.odps.studio.integration;

import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.integration.base.service.BaseSyncService;

import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BaseConstant {

    public static final String APPLY_ODPS_URL = "http://bpms.internal"
            + ".example/workdesk/instStart?spm=a2c1f.8259796.3.4"
            + ".1iQHvZ&processCode=cdoapp";

    public static final String APPLY_DATA_WORKS_ODPS_URL = "https://common-buy" +
            ".aliyun.com/?regionId=cn-shanghai1&commodityCode=odps" +
            "#/buy";

    public static final String OPENAPI_ENDPOINT = "http://cloudapi.internal.example/v1.0/ide";

    /**
     * Format template with one %s slot.
     */
    public static final String PROFILE_PHOTO_URL_TEMPLATE =
            "https://a-work.internal.example/photo/%s.jpg";

    /**
     * Format template with one %s slot.
     */
    public static final String ALIYUN_PROFILE_PHOTO_URL_TEMPLATE =
        "https://account.aliyun.com/common/header.htm?username=%s";

    /**
     * The alternation is built from every SyncType's saved name. Group 1 is the folder text after
     * "/scripts/", group 2 the matched saved name, and group 4 the optional rest of the path.
     * Because group 1 is greedy, a path such as ".../scripts/a/b/S/c", where S is a saved name,
     * gives group 1 "a/b", group 2 "S" and group 4 "c".
     */
    public static final Pattern FOLDER_PARSE_PATTERN = Pattern.compile(
            "[\\s\\S]*/scripts/([\\s\\S]*)/(" +
                    StringUtil.join("|", Stream.of(
                            BaseSyncService.SyncType.values()).map(syncType -> syncType.getSavedName()).collect(Collectors.toList())) +
                    ")(/([\\s\\S]*))?");
}
