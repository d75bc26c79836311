/*
 * Declares an empty class with no fields or methods.
 */
package com.aliyun.odps.studio.job.service;

public class InstanceRefreshService {

}
