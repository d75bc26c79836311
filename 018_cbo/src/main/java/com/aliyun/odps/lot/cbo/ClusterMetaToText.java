/*
 * Reads a serialized DistributionDesc message from the file named by the first argument and prints
 * its text form to standard output. When a second argument is given, it also writes that same text
 * to the named file.
 */
package com.aliyun.odps.lot.cbo;

import alsario.odps.pot.Distribution;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Convert serialized distribution desc to human readable form
 * usage: java com.aliyun.odps.lot.cbo.ClusterMetaToText infile (optoutfile)
 *
 */

public class ClusterMetaToText {
    public static void main(String[] args) throws IOException {
        PrintStream ps = System.out;
        Distribution.DistributionDesc origin;
        try {
            InputStream input = new FileInputStream(args[0]);
            origin = Distribution.DistributionDesc.newBuilder()
                    .mergeFrom(input)
                    .build();
        } catch (IOException e) {
            // The read or parse error is reported on standard output, and then the original
            // IOException is rethrown so that main ends with it.
            ps.println("Invalid cluster meta file!");
            throw(e);
        }
        ps.println(origin.toString());
        if (args.length >= 2) {
            FileOutputStream fos = new FileOutputStream(args[1]);
            // getBytes uses the platform default charset.
            fos.write(origin.toString().getBytes());
            fos.close();
        }
    }
}
