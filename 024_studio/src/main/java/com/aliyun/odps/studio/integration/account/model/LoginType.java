/*
 * Login kinds: a work login, plus main and sub cloud accounts.
 */
package com.aliyun.odps.studio.integration.account.model;

public enum LoginType {

    ALI_WORK,

    ALI_YUN_MAIN, // 阿里云主账号
    ALI_YUN_SUB, // 阿里云子账号

}
