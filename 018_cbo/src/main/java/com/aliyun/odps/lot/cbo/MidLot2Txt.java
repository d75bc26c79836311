/*
 * Reads a serialized MidLotTask message from the file named by the first argument and prints its
 * text form to standard output, followed by a blank line.
 */
package com.aliyun.odps.lot.cbo;

import alsario.odps.midlot.Midlottask;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Convert serialized mid lot task to human readable form
 * usage: java com.aliyun.odps.lot.cbo.MidLot2Txt infile
 *
 */

public class MidLot2Txt {
    public static void main(String[] args) throws IOException {
        PrintStream ps = System.out;
        Midlottask.MidLotTask origin;
        try {
            InputStream input = new FileInputStream(args[0]);
            origin = Midlottask.MidLotTask.newBuilder()
                    .mergeFrom(input)
                    .build();
        } catch (IOException e) {
            // Read and parse failures are rethrown unchanged, so main ends with the IOException.
            throw(e);
        }
        ps.println(origin.toString());
        ps.println();
    }
}
