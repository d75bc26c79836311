/*
 * Hooks into fastjson deserialization for JSON keys without a matching property, and turns a logId
 * key into an IP path. It does this only on an instance history or an instance. For an instance,
 * the raw log id is stored first, so it is kept even if decoding fails. For a history, only the
 * decoded path is set. Format errors are ignored and leave the path unset.
 */
package com.aliyun.odps.studio.job.info;

import com.alibaba.fastjson.parser.deserializer.ExtraProcessor;
import com.aliyun.odps.studio.debugger.LogIdDecoder;
import com.aliyun.odps.studio.debugger.LogIdFormatException;

public class LogIdToPath implements ExtraProcessor {
    @Override
    public void processExtra(Object object, String key, Object value) {
        if (object instanceof FuxiInstanceHistory
                && "logId".equals(key) ) {
            FuxiInstanceHistory history = (FuxiInstanceHistory) object;
            if (null != value) {
                try {
                    history.setIpPath(LogIdDecoder.decodeLogid(value.toString()));
                } catch (LogIdFormatException e) {
                    // Ignore
                }
            }
        }
        else if (object instanceof FuxiInstance
            && "logId".equals(key)) {
            FuxiInstance fuxiInstance = (FuxiInstance) object;
            if (null != value) {
                try {
                    fuxiInstance.setLogId(value.toString());
                    fuxiInstance.setIpPath(LogIdDecoder.decodeLogid(value.toString()));
                } catch (LogIdFormatException e) {
                    // Ignore
                }
            }
        }
    }
}
