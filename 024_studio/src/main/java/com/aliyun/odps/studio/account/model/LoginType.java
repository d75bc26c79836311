/*
 * Three login kinds; the enum carries no data or behavior beyond its constants.
 */
package com.aliyun.odps.studio.account.model;

public enum LoginType {
    ALI_WORK,
    ALI_YUN_MAIN,
    ALI_YUN_SUB;
}
