/*
 * In-memory GlobalFlag for tests: values stored with addValue are converted through toString and
 * parsed per type, and unset flags fall back to fixed defaults.
 */
package com.aliyun.odps.sqltask.dependency;

import java.util.HashMap;
import java.util.Objects;

public class MockGlobalFlag implements GlobalFlag {
    HashMap<String, Object> flags = new HashMap<>();

    @Override
    public String getStringValue(String flag) {
        if (flags.containsKey(flag)) {
            return flags.get(flag).toString();
        }
        return "StringValue";
    }

    @Override
    public int getIntValue(String flag) {
        if (flags.containsKey(flag)) {
            // A stored value that is not numeric makes parseInt, and parseLong below, throw
            // NumberFormatException.
            return Integer.parseInt(flags.get(flag).toString());
        }
        return 9999;
    }

    @Override
    public boolean getBooleanValue(String flag) {
        // enable_metering reads false even when a value was stored for it; for other flags,
        // Boolean.valueOf gives true only for "true" in any case.
        if (Objects.equals(flag, "enable_metering")) {
          return false;
        }

        if (flags.containsKey(flag)) {
            return Boolean.valueOf(flags.get(flag).toString());
        }
        return true;
    }

    @Override
    public long getLongValue(String flag) {
        if (flags.containsKey(flag)) {
            return Long.parseLong(flags.get(flag).toString());
        }
        return 8888888L;
    }

    public void addValue(String flag, Object val) {
        flags.put(flag, val);
    }
}
