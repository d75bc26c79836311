/*
 * Checks that a statistic value fits a 256-byte UTF-8 limit before it is saved. A value over the
 * limit is shortened in place when its statistic is topk, by dropping entries from the end of its
 * JSON array. Any other statistic over the limit raises StatisticException.
 */
package com.aliyun.odps.sqltask.statistic;

import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticCheck {
  private static final Log LOG = LogFactory.getLog(StatisticCheck.class);

  private static final String UTF8 = "UTF-8";

  private static final int StaticExprLen = 256;
  /**
   * The limit is counted in UTF-8 bytes, not characters, so multi-byte text reaches it sooner.
   */
  private static final int StaticValueLen = 256;

  /**
   * Unchecked, so callers such as saveCounterResult need not catch it; the message carries a fixed
   * error-code prefix.
   */
  private static class StatisticException extends RuntimeException {

    StatisticException(String message) {
      super("ODPS-0130041:Statistics exception - " + message);
    }
  }

  /**
   * Either leaves the value as it is, replaces a topk value with a shorter array, or throws.
   */
  public static void checkStatisticValue(StatisticValue sval) throws StatisticException {
    String value = sval.getValue();

    LOG.info("statistic value:" + value);
    int len = 0;
    try {
      len = value.getBytes(UTF8).length;
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      throw new StatisticException(e.getMessage());
    }
    LOG.info("statistic value length:" + len);
    if (len > StaticValueLen) {
      if (sval.getStatisticDef().getStatistic().getName().equals("topk")) {
        // try to fix topk by dropping trailing entries until it fits
        try {
          // Each element must be a JSON object; otherwise getJSONObject throws JSONException,
          // which is rethrown as StatisticException.
          JSONArray topkArray = new JSONArray(value);
          JSONArray truncArray = new JSONArray();
          int leftLen = len;
          int lastInx = 0;
          // Subtracts each entry's byte length from the total, starting at the last entry, until
          // the remainder is within the limit. The entry at the stopping index is dropped as well.
          // Example: four 100-byte entries give 405 bytes; i=3 leaves 305, i=2 leaves 205, so
          // lastInx=2 and entries 0 and 1 are kept. If the loop never breaks, or breaks at index
          // 0, lastInx stays 0 and the result is an empty array.
          for (int i = topkArray.length() - 1; i >= 0; i--) {
            JSONObject topObj = topkArray.getJSONObject(i);
            String tmpStr = topObj.toString();
            int oneLen = tmpStr.getBytes(UTF8).length;
            leftLen -= oneLen;
            if (leftLen <= StaticValueLen) {
              lastInx = i;
              break;
            }

          }
          for (int i = 0; i < lastInx; i++) { // keep all leftTopk
            truncArray.put(topkArray.getJSONObject(i));
          }

          String newValue = truncArray.toString();
          LOG.info("truncated topk:" + newValue);
          sval.setValue(newValue);
        } catch (JSONException e) {
          throw new StatisticException(e.getMessage());
        } catch (UnsupportedEncodingException e) {
          throw new StatisticException(e.getMessage());
        }
      } else {
        throw new StatisticException("length of value exceed limit of " + StaticValueLen);
      }
    }
  }
}
