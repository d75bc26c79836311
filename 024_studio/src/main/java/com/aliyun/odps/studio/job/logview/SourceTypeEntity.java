package com.aliyun.odps.studio.job.logview;

import com.aliyun.odps.studio.job.logview.enums.SourceType;

/** 记录json具体定义的来源类型 */
public interface SourceTypeEntity {

    /** 获取字段来源类型 */
    SourceType getSourceType();

    /** 设置字段来源类型 */
    void setSourceType(SourceType sourceType);
}
