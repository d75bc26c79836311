/*
 * Opens an ODPS Tunnel upload session from settings in a string map, either resuming an existing
 * session or creating a new one, then writes its id back into the map. Callers open a record
 * writer for each block id. complete() commits blocks 1 through the stored "resume-block-id". When
 * the "scan" flag is set, writers drop every record instead of sending it.
 */
package com.aliyun.odps.ship.upload;

import com.aliyun.odps.Odps;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.account.Account;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordWriter;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TunnelException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TunnelUploadSession {

    TableTunnel.UploadSession upload;

    /**
     * The same map the caller passed in, so the upload id and scan flag stored here are visible to
     * the caller.
     */
    Map<String, String> context;

    @SuppressWarnings("unused")
    protected TunnelUploadSession() {

    }

    public TunnelUploadSession(Map<String, String> context) throws TunnelException, IOException {

        this.context = context;

        String id = context.get("id");
        String key = context.get("key");
        String prj = context.get("project");
        String tableName = context.get("table");
        String partitionSpec = context.get("partition-spec");

        Account account = new AliyunAccount(id, key);
        Odps odps = new Odps(account);

        odps.setDefaultProject(prj);

        if (context.get("endpoint") != null) {
            odps.setEndpoint(context.get("endpoint"));
        }

        // A null spec selects the overloads below for tables without partitions.
        PartitionSpec ps = (partitionSpec == null) ? null : new PartitionSpec(partitionSpec);

        TableTunnel tunnel = new TableTunnel(odps);

        if (context.get("tunnel-endpoint") != null) {
            tunnel.setEndpoint(context.get("tunnel-endpoint"));
        }

        // A present "resume-upload-id" reattaches to that server-side session instead of creating
        // a new one.
        if (context.get("resume-upload-id") != null) {
            if (ps == null) {
                upload = tunnel.getUploadSession(prj, tableName, context.get("resume-upload-id"));
            } else {
                upload = tunnel.getUploadSession(prj, tableName, ps, context.get("resume-upload-id"));
            }
        } else {
            if (ps == null) {
                upload = tunnel.createUploadSession(prj, tableName);
            } else {
                upload = tunnel.createUploadSession(prj, tableName, ps);
            }
        }

        // Overwrites any given id with the session's id, so the caller can keep it and resume
        // later.
        this.context.put("resume-upload-id", upload.getId());
        System.err.println("Upload session: " +
                           upload.getId());
    }

    public Map<String, String> getContext() {

        return context;
    }

    public void setScan(boolean isScan) {

        context.put("scan", String.valueOf(isScan));
    }

    public boolean isScan() {

        // Boolean.valueOf yields false when "scan" is absent.
        return Boolean.valueOf(context.get("scan"));
    }

    public TableSchema getSchema() {
        return upload.getSchema();
    }

    public RecordWriter getWriter(long bId) throws TunnelException, IOException {

        if (isScan()) {
            return new ScanerWriter();
        } else {
            // An absent "compress" key parses as false, so blocks are sent uncompressed.
            return upload.openRecordWriter(bId,Boolean.valueOf(context.get("compress")));
        }

    }

    public String getUploadId() {
        return upload.getId();
    }

    public void complete() throws TunnelException, IOException {
        // The key must hold a number, since Long.valueOf rejects null. Blocks must be numbered
        // from 1 with no gaps: "3" commits blocks 1, 2 and 3, while 0 commits none.
        long bId = Long.valueOf(context.get("resume-block-id"));
        List<Long> bList = new ArrayList<>();
        for (int l = 1; l <= bId; l++) {
            bList.add((long) l);
        }
        upload.commit(bList.toArray(new Long[bList.size()]));
    }

    // Discards all records; used when only scanning the input.
    class ScanerWriter implements RecordWriter {

        @Override
        public void close() throws IOException {

        }

        @Override
        public void write(Record record) throws IOException {

        }

    }
}
