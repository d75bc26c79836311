/*
 * Lists the three account kinds that an account's getType can report.
 */
package com.aliyun.odps.studio.project.account;

public enum StudioAccountType {
    ALIYUN, BASE_D2, ODPS_AK
}
