/*
 * Holds script submission preferences: showing job detail, recording SQL history, confirming cost,
 * pinning the result tab, and how a job gets its name. resetToDefaults, called by the constructor,
 * turns all four switches on and selects JobNameMode.DEFAULT.
 */
package com.aliyun.odps.studio.option;

public class ScriptSubmitSettings implements ISettings {
    public boolean showJobDetail;

    public boolean recordSqlHistory;
    public boolean sqlCostConfirm;

    public boolean pinExecutionResultTab;
    public JobNameMode jobNameMode;

    public enum JobNameMode {
        DEFAULT("use script file name as default"),
        FIRST("input job name when first submit"),
        ALWAYS("input job name for every submit");

        private String value;

        JobNameMode(String value) {
            this.value = value;
        }

        /**
         * Returns the descriptive sentence, so a choice rendered as text shows that sentence.
         */
        @Override
        public String toString() {
            return value;
        }
    }

    public ScriptSubmitSettings() {
        resetToDefaults();
    }

    @Override
    public void resetToDefaults() {
        this.showJobDetail = true;
        this.recordSqlHistory = true;
        this.sqlCostConfirm = true;
        this.pinExecutionResultTab = true;
        this.jobNameMode = JobNameMode.DEFAULT;
    }
}
