package com.aliyun.odps.studio.component.control;

import com.aliyun.odps.compiler.meta.OdpsEntity;

/**
 * Opens pages in a browser; the host environment supplies the implementation.
 */
public interface BrowserWorker {
    //Just open the url
    void openUrl(String url);

    //Open the url and send the object for query usage
    void findUsages(String url, OdpsEntity odpsEntity);
}
