/*
 * Joins a machine and a file prefix into a comma-separated group key, reads the machine back out
 * of such a key, and builds DataInfo records tagged with the key when a machine is known.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.impl.memory;

import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.DataInfo;

import org.apache.commons.lang.StringUtils;

public class MemoryUtils {
    private static final String MEMORY_GROUP_SEPERATOR = ",";

    public static String marshallGroupWithMachine(String machine, String uri) {
        // Commas are refused in either part because the comma separates them; the uri must contain
        // '#', and "m1" with "f#2" gives "m1,f".
        if (machine.contains(MEMORY_GROUP_SEPERATOR) || uri.contains(MEMORY_GROUP_SEPERATOR)) {
            throw new RuntimeException(String.format("Unsupported distribution info: machine(%s), uri(%s)", machine, uri));
        } else {
            return String.format("%s%s%s", machine, MEMORY_GROUP_SEPERATOR, uri.substring(0, uri.indexOf("#")));
        }
    }

    public static String unmarshallGroupOfMachine(String group) {
        // Limit 2 keeps any later commas inside the second part; a key with no comma has no
        // machine, so null is returned.
        String[] tmp = group.split(MEMORY_GROUP_SEPERATOR, 2);
        if (tmp.length == 1) {
            return null;
        }
        return tmp[0];
    }

    public static DataInfo composeDataInfo(String machine, String uri, long size) {
        DataInfo dataInfo = new DataInfo();
        dataInfo.setUri(uri);
        if (!StringUtils.isEmpty(machine)) {
            dataInfo.setGroup(marshallGroupWithMachine(machine, uri));
        }
        dataInfo.setSize(size);
        return dataInfo;
    }
}
