package com.aliyun.odps.studio.job.odps.local;

import static org.junit.Assert.assertTrue;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.dependency.localrun.meta.TableProcessor;
import com.aliyun.odps.sqltask.dependency.localrun.meta.generator.MetaOpInfo;
import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.project.explorer.localrun.LocalTable;
import com.aliyun.odps.studio.project.odps.local.LocalRunProjectUtil;
import com.aliyun.odps.task.SQLTask;
import com.aliyun.odps.type.TypeInfoFactory;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * A query of the local-run project over a table of the local warehouse, through 006's local-run driver.
 */
public class LocalOdpsTest {

    @Test
    public void queryRunsOnLocalData() throws Exception {
        LocalRunConfigs.setRootPath(Files.createTempDirectory("localrun").toString());
        MetaOpInfo table = new MetaOpInfo("local", "t1", MetaOpInfo.MetaOpType.CreateTable);
        table.metaData = new DataSetMeta(new ArrayList<>(Arrays.asList(
            new ColumnMeta("id", TypeInfoFactory.BIGINT), new ColumnMeta("name", TypeInfoFactory.STRING))));
        new TableProcessor().createTable(table);
        LocalTable rows = new LocalTable("local", "t1");
        rows.writeTableData(null, new Vector<>(Arrays.asList(1L, "x1")));
        rows.writeTableData(null, new Vector<>(Arrays.asList(2L, "y2")));

        LocalOdps odps = new LocalOdps(LocalRunProjectUtil.getLocalProject("local").getMeta());
        SQLTask task = new SQLTask();
        task.setName("q");
        task.setQuery("select name from t1 where id > 1;");
        // what SetCommand and the job node give every task
        task.setProperty("settings", "{}");
        task.setProperty("aliases", "{}");
        task.setComment("");
        InstanceEx instance = odps.instances().create("local", task, 1, null, "job");
        assertTrue(instance.isTerminated());
        assertTrue(instance.getTaskResults().get("q"), instance.isSuccessful());
        String result = instance.getTaskResults().get("q");
        assertTrue(result, result.contains("y2") && !result.contains("x1"));
    }
}
