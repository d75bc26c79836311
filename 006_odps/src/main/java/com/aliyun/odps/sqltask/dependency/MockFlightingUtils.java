/*
 * Playback utilities for tests whose prepareDDL does nothing except reject null or empty
 * rewrittenInfo with an OdpsSqlTaskException.
 */
package com.aliyun.odps.sqltask.dependency;

import com.aliyun.odps.sqltask.OdpsSqlTaskException;

public class MockFlightingUtils implements FlightingUtils {
    @Override
    public void prepareDDL(String user, String project, String rewrittenInfo) {
        if (rewrittenInfo == null || rewrittenInfo.length() == 0)
            throw new OdpsSqlTaskException("rewrittenInfo is null or empty");
    }
}
