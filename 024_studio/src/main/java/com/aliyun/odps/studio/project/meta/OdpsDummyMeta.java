/*
 * Provides a metadata source that needs no real project. It builds a compiler Odps from a
 * temporary DDL file that defines one two-column table, and OdpsDummyMeta wraps it as a Ddl-type
 * meta. getDummyOdps wraps it in a StudioOdps that is shared across calls. Each call to
 * getDummyCompilerOdps writes a new temp file.
 */
package com.aliyun.odps.studio.project.meta;

import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.OdpsFactory;
import com.aliyun.odps.studio.project.odps.StudioOdps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class OdpsDummyMeta extends OdpsMeta {
    /**
     * Created on the first getDummyOdps call and reused afterwards.
     */
    private static StudioOdps dummyOdps;

    /** A meta of its own one-table DDL file. */
    public OdpsDummyMeta() {
        super(OdpsMetaType.Ddl, getDummyCompilerOdps());
    }
    public static StudioOdps getDummyOdps() {
        if (dummyOdps == null) {
            Odps odps = getDummyCompilerOdps();
            // The same compiler Odps is passed as both constructor arguments.
            dummyOdps = new StudioOdps(odps, odps);
        }
        return dummyOdps;
    }

    private static Odps getDummyCompilerOdps() {
        Properties prop = new Properties();
        // Selects the DDL-file meta provider; ddl_files below names the file it reads.
        prop.setProperty("odps_meta_provider", "odpsql-ddl");
        Path dummyDdlPath;
        try {
            dummyDdlPath = Files.createTempFile("odps_dummy", ".ddl");
            String dummyDdlText = "CREATE TABLE IF NOT EXISTS `default_tb` (\n" +
                "   `c_int_a` BIGINT,\n" +
                "   `c_string_in_fact_num` STRING);";
            Files.write(dummyDdlPath, dummyDdlText.getBytes());
        } catch (IOException e) {
            // File I/O failure is rethrown unchecked, so constructing OdpsDummyMeta or calling
            // getDummyOdps can throw RuntimeException.
            throw new RuntimeException("Failed to create temp file for DummyConnection", e);
        }

        prop.setProperty("ddl_files", dummyDdlPath.toFile().getAbsolutePath());

        return OdpsFactory.create(prop);
    }
}
