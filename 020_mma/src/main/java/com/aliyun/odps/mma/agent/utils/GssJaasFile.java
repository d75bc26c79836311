package com.aliyun.odps.mma.agent.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes gss-jaas.conf in the working directory: a Kerberos login from a keytab for the given
 * principal, as the Hive metastore client's SASL connection needs it.
 */
public class GssJaasFile {
    public static final String FILE_NAME = "gss-jaas.conf";

    public static void update(String principal, String keyTabPath) throws IOException {
        // Each call rewrites the whole file, so only the last principal and keytab are in effect.
        // %n gives the platform line separator.
        String content = String.format(
                "com.sun.security.jgss.initiate {%n"
                + "  com.sun.security.auth.module.Krb5LoginModule required%n"
                + "  useKeyTab=true%n"
                + "  keyTab=\"%s\"%n"
                + "  principal=\"%s\"%n"
                + "  storeKey=true%n"
                + "  doNotPrompt=true;%n"
                + "};%n", keyTabPath, principal);
        // A bare file name, so the file lands in the working directory.
        FileUtils.writeFile(FILE_NAME, content.getBytes(StandardCharsets.UTF_8));
    }
}
