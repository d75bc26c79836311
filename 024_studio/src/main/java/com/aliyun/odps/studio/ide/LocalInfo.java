package com.aliyun.odps.studio.ide;

import com.aliyun.odps.studio.component.manager.UserStatisticManager;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Facts about this machine for usage statistics: a machine id from the first hardware address, the
 * operating system, the Java runtime and the IDE.
 */
public class LocalInfo {
    /**
     * Empty until initIdeaInfo runs, so callers before that get "".
     */
    private static String ideaInfo = "";

    public static void initIdeaInfo() {
        UserStatistic statistic = UserStatisticManager.getInstance().getUserStatistic();
        // A missing statistic leaves the info empty rather than null.
        ideaInfo = statistic == null ? "" : statistic.getIdeaInfo();
    }

    public static String getIdeaInfo() {
        return ideaInfo;
    }

    /**
     * The hardware address of the first interface that has one, in hex; "" when there is none.
     */
    public static String getUmid() {
        try {
            // Interfaces come in the order the system lists them and the first with an address
            // wins, so the id follows that order.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // %02x keeps each byte's leading zero and reads it unsigned: 0x0A gives
                        // "0a", -1 gives "ff".
                        sb.append(String.format("%02x", b));
                    }
                    return sb.toString();
                }
            }
        } catch (Exception e) {
            // no address: no id
        }
        return "";
    }

    public static String getOsInfo() {
        // A property that isn't set shows as "null" in the text.
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
    }

    public static String getJreInfo() {
        return System.getProperty("java.version") + " " + System.getProperty("java.vendor");
    }
}
