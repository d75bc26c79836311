package com.aliyun.odps.lot.cbo;

import alsario.odps.pot.Pot;
import com.google.protobuf.TextFormat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class Txt2Pot {

    /**
     * Reads the text form of an ExecutionPlan (as Pot2Txt prints it) from args[0] and writes it in
     * binary to args[1].
     */
    public static void main(String[] args) throws IOException {
        Pot.ExecutionPlan pot;

        try {
            Reader in = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8);
            Pot.ExecutionPlan.Builder builder = Pot.ExecutionPlan.newBuilder();
            TextFormat.merge(in, builder);
            pot = builder.build();
        } catch (IOException e) {
            throw e;
        }

        // Write out.
        FileOutputStream out = new FileOutputStream(args[1]);
        out.write(pot.toByteArray());
        out.close();
    }
}
