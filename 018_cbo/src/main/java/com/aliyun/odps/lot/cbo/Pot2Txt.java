/*
 * Reads a binary ExecutionPlan from the file in args[0], prints its text form to standard output,
 * and writes the plan again in binary to args[1].
 */
package com.aliyun.odps.lot.cbo;

import alsario.odps.pot.Pot;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

public class Pot2Txt {

    public static void main(String[] args) throws IOException {
        PrintStream out = System.out;
        Pot.ExecutionPlan origin;

        try {
            InputStream in = new FileInputStream(args[0]);
            origin = Pot.ExecutionPlan.newBuilder().mergeFrom(in).build();
        } catch (IOException e) {
            throw e;
        }

        out.println(origin.toString());

        // Write out.
        FileOutputStream output = new FileOutputStream(args[1]);
        origin.writeTo(output);
        output.close();
    }
}
