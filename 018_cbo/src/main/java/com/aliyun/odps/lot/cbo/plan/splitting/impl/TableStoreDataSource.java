/*
 * Obtains table store splits by running the external command "odpsfs kvtablesplit" with the
 * location, the table name and an optional legacy instance name from the properties. The command's
 * whole output is captured before the Iterable is returned. Each output line of the form uri;size
 * then becomes one DataInfo, produced lazily by an iterator that uses the same lookahead pattern
 * as the Pangu source.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.impl;

import com.aliyun.odps.lot.cbo.plan.splitting.DataInfo;
import com.aliyun.odps.lot.cbo.plan.splitting.DataSource;
import com.aliyun.odps.lot.cbo.plan.splitting.DataSourceDesc;
import com.aliyun.odps.lot.cbo.plan.splitting.SplittingUtils;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableStoreDataSource implements DataSource {
    private static final Log LOG = LogFactory.getLog(TableStoreDataSource.class);

    private final String TABLE_NAME = "tablestore.table.name";

    private final String TABLE_LEGACY_INSTANCE_NAME = "tablestore.table.legacy.instance.name";

    /**
     * This is passed to SplittingUtils.executeCmd as its timeout argument.
     */
    private final Long TIME_OUT = 120L;

    @Override
    public Iterable<DataInfo> getDataInfos(DataSourceDesc dataSourceDesc) {
        String uri = dataSourceDesc.getLocation();
        List<String> cmd = Lists.newArrayList();
        cmd.add("odpsfs");
        cmd.add("kvtablesplit");
        cmd.add(uri);
        // The table name is always the fourth argument; the legacy instance name is appended only
        // when that property is present.
        cmd.add(dataSourceDesc.getProperties().get(TABLE_NAME));
        if (dataSourceDesc.getProperties().get(TABLE_LEGACY_INSTANCE_NAME) != null) {
            cmd.add(dataSourceDesc.getProperties().get(TABLE_LEGACY_INSTANCE_NAME));
        }
        LOG.info("cmd: " + cmd);
        StringBuilder out = new StringBuilder();
        int exitCode = SplittingUtils.executeCmd(cmd, out, TIME_OUT);
        // Any non-zero exit code aborts the listing, and the captured output is placed in the
        // exception message.
        if (exitCode != 0) {
            throw new RuntimeException("Failed to obtain external data information, error msg: " + out.toString());
        }

        // The output is trimmed first so that a trailing newline does not produce an empty last
        // line, and each line is logged before iteration starts.
        String[] lines = out.toString().trim().split(System.lineSeparator());
        for (String l: lines) {
            LOG.info("line: "+ l);
        }
        return () -> new Iterator<DataInfo>() {
            Boolean hasNextData;

            int i = 0;

            DataInfo dataInfo;

            @Override
            public boolean hasNext() {
                if (hasNextData == null) {

                    // i moves forward only while hasNextData is null, so repeated hasNext calls
                    // return the same answer without skipping lines.
                    hasNextData = i < lines.length;
                    if (hasNextData) {
                        String line = lines[i];
                        i++;
                        // The last ';' separates the uri from the size, so the uri itself may
                        // contain ';': "a;b;42" gives uri "a;b" and size 42.
                        int indexOfSize = StringUtils.lastIndexOf(line, ";");

                        dataInfo = new DataInfo() {

                            @Override
                            public String getUri() {
                                return line.substring(0, indexOfSize);
                            }

                            @Override
                            public long getSize() {
                                // The size is parsed on every call, so a non-numeric size throws
                                // NumberFormatException only when getSize is called, not during
                                // iteration.
                                return Long.parseLong(line.substring(indexOfSize + 1));
                            }
                        };
                    }
                }
                return hasNextData;
            }

            @Override
            public DataInfo next() {
                // This lets next be called without a prior hasNext, and resetting to null below
                // makes the following call read the next line.
                if (hasNextData == null) {
                    hasNextData = hasNext();
                }
                if (!hasNextData) {
                    throw new NoSuchElementException("No more data info");
                }
                DataInfo aDataInfo = dataInfo;
                dataInfo = null;
                hasNextData = null;
                return aDataInfo;
            }
        };
    }
}
