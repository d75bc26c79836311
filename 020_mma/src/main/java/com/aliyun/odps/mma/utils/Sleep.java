package com.aliyun.odps.mma.utils;

import java.util.concurrent.TimeUnit;

public class Sleep {
    /**
     * An interrupt ends the sleep early and stays set on the thread, so a loop that checks
     * interrupted() still ends.
     */
    public static void sleep(int seconds) {
        try {
            // Zero or negative seconds return at once.
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
