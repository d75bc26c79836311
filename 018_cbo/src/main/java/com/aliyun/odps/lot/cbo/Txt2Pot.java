package com.aliyun.odps.lot.cbo;

import alsario.odps.pot.Pot;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Txt2Pot {

    /**
     * Reads args[0] with parseFrom, which expects the binary wire format, and writes the bytes to
     * args[1].
     */
    public static void main(String[] args) throws IOException {
        Pot.ExecutionPlan pot;

        try {
            InputStream in = new FileInputStream(args[0]);
            pot = Pot.ExecutionPlan.parseFrom(in);
        } catch (IOException e) {
            throw e;
        }

        // Write out.
        FileOutputStream out = new FileOutputStream(args[1]);
        out.write(pot.toByteArray());
        out.close();
    }
}
