/*
 * Callback for metadata changes. One method reports a refresh of a project's entity container
 * along with progress. The other two report that a single entity within a named project was
 * changed or deleted.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.compiler.meta.OdpsEntity;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.project.api.StudioEntityContainer;

public interface MetaChangedListener {
    void metaChanged(ProgressIndicator progress, String project, String addition,
                     StudioEntityContainer metaContainer);

    void metaChanged(String projectName, OdpsEntity entity);

    void metaDeleted(String projectName, OdpsEntity removedObj);
}
