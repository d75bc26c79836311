package com.aliyun.odps.metadata.common;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves the metadata servers' addresses ("tcp://host:port" entries). The name service itself
 * is not here: a "file:" URL names a file with one address a line, and the service configuration is
 * the system property odps.metaserver.addresses (comma separated).
 */
public class NuwaAddressHelper {
    public static final String METASERVER_ADDRESSES = "odps.metaserver.addresses";

    private static final NuwaAddressHelper HELPER = new NuwaAddressHelper();

    public static NuwaAddressHelper getAddressHelper() {
        return HELPER;
    }

    public String[] getEndPoints(String nuwaUrl) throws IOException {
        // Any scheme but file, a missing scheme included, fails here.
        URI uri = URI.create(nuwaUrl.trim());
        if (!"file".equals(uri.getScheme())) {
            throw new IOException("Name service not reachable: " + nuwaUrl);
        }
        List<String> addresses = new ArrayList<>();
        // Paths.get(URI) needs an absolute file URI. Lines are trimmed and blank ones skipped.
        for (String line : Files.readAllLines(Paths.get(uri), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                addresses.add(line.trim());
            }
        }
        return addresses.toArray(new String[0]);
    }

    public String[] getMetaServerThriftPortsFromServiceConfig() throws IOException {
        String addresses = System.getProperty(METASERVER_ADDRESSES);
        if (addresses == null || addresses.trim().isEmpty()) {
            throw new IOException("No metadata server configured in " + METASERVER_ADDRESSES);
        }
        return addresses.trim().split("\\s*,\\s*");
    }
}
