/*
 * Usage statistics opt-in and delivery period. The class does not implement ISettings, so
 * StudioSettings skips it in reset and migration; only resetSettings restores allowStatistics to
 * true and the period to IDLE_TIME.
 */
package com.aliyun.odps.studio.option;

public class UsageStatisticsSettings {

    public boolean allowStatistics;
    public SendPeriod deliveryPeriod;

    public UsageStatisticsSettings() {
        resetSettings();
    }

    public void resetSettings() {
        allowStatistics = true;
        deliveryPeriod = SendPeriod.IDLE_TIME;
    }

    /**
     * Periods are in milliseconds: IDLE_TIME is 5 × 3,600,000 = 18,000,000, and WEEKLY is 7 ×
     * 86,400,000 = 604,800,000.
     */
    public enum SendPeriod {
        IDLE_TIME("idle time", 5 * 60 * 60 * 1000L),
        DAILY("daily", 24 * 60 * 60 * 1000L),
        THREE_DAY("three day",  3 * 24 * 60 * 60 * 1000L),
        WEEKLY("weekly", 7 * 24 * 60 * 60 * 1000L);

        private final String name;
        private final long period;

        SendPeriod(String s, long p) {
            name = s;
            period = p;
        }

        public String getName() {
            return name;
        }

        public long getPeriod() {
            return period;
        }
    }

}
