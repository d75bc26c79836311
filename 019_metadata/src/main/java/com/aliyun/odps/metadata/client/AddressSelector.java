/*
 * Picks the host and port of a metadata server, either by returning one fixed address or by
 * drawing from a pool of address strings that a pluggable Loader fetches for a server URL. On each
 * selection the pool is refreshed if it is empty or older than the cache period, then sorted. It
 * is indexed either by a hash of the queried project and object name, so the same object keeps
 * landing on the same entry, or by a round-robin counter. Entries that are empty or do not parse
 * into a host and port are dropped, and selection tries again. The pool list also serves as the
 * lock for its own updates.
 */
package com.aliyun.odps.metadata.client;

import com.aliyun.odps.metadata.common.QueryParser;
import com.aliyun.odps.metadata.common.SelectAddressException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddressSelector {
    private static final Logger LOG = LoggerFactory.getLogger(AddressSelector.class);

    static public class Address {
        public String host;
        public int port;

        @Override
        public String toString() {
            return "Address [host=" + host + ", port=" + port + "]";
        }

        public Address(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public Address() {

        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Address == false) {
                return false;
            }

            Address other = (Address) obj;
            return other.host.equals(this.host) && other.port == this.port;
        }
    }

    public interface Loader {
        String[] loadAddresses(String serverUrl) throws Exception;
    }

    /**
     * The constructor chosen fixes the mode. Host and port give fixed-address mode, while a server
     * URL gives pool mode; a null URL also gives pool mode, through the no-argument form.
     */
    static public class Builder {
        private boolean useNuwa = false;
        private String host = null;
        private int port = -1;

        // used by nuwa
        private String serverUrl = null;
        private Loader loader = null;

        private long cacheExpireInMs = 60 * 1000;

        /**
         * Caps selection passes in pool mode; zero or below means keep trying indefinitely.
         */
        private long maxSelectRetryTimes = -1;

        public boolean isUseNuwa() {
            return useNuwa;
        }

        public String getHost() {
            return host;
        }

        public long getCacheExpireInMs() {
            return cacheExpireInMs;
        }

        public Builder setCacheExpireInMs(long ms) {
            this.cacheExpireInMs = ms;
            return this;
        }

        public long getMaxSelectRetryTimes() {
            return maxSelectRetryTimes;
        }

        public Builder setMaxSelectRetryTimes(long retryTimes) {
            this.maxSelectRetryTimes = retryTimes;
            return this;
        }

        public int getPort() {
            return port;
        }

        public Builder setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public String getServerUrl() {
            return this.serverUrl;
        }

        public Loader getLoader() {
            return loader;
        }

        public Builder setLoader(Loader loader) {
            this.loader = loader;
            return this;
        }

        public Builder(String host, int port) {
            this.host = host;
            this.port = port;
            this.useNuwa = false;
        }

        public Builder(String serverUrl) {
            this.serverUrl = serverUrl;
            this.useNuwa = true;
        }

        public Builder() {
            this(null);
        }

        /**
         * Fixed mode needs a host and a port other than -1. Pool mode needs a loader, and a null
         * server URL is passed on to that loader unchanged.
         */
        public AddressSelector build() {
            if (useNuwa == false) {
                if (host == null || port == -1) {
                    throw new RuntimeException("No host and port has been provided.");
                }
            } else {
                if (loader == null) {
                    throw new RuntimeException("No loader has been provided.");
                }
            }

            return new AddressSelector(this);
        }
    }

    // used when nuwa is disabled
    private Address address = null;
    private boolean useNuwa = false;

    // for nuwa
    private String serverUrl;
    private List<String> addressPool = new ArrayList<String>();
    private long lastLoadTime = -1;
    private final long LOAD_PERIOD;
    /**
     * Random round-robin start between 0 and 99, so separate selectors spread their first picks.
     */
    private long counter = Math.abs(new Random().nextInt(100));

    private Loader loader;

    private final long maxSelectRetryTimes;

    private AddressSelector(Builder builder) {

        this.useNuwa = builder.isUseNuwa();
        // Built in both modes; in pool mode it holds null and -1 and is never returned.
        this.address = new Address(builder.getHost(), builder.getPort());

        this.serverUrl = builder.getServerUrl();
        this.loader = builder.getLoader();

        this.LOAD_PERIOD = builder.getCacheExpireInMs();

        this.maxSelectRetryTimes = builder.getMaxSelectRetryTimes();
    }

    // host:port
    public Address selectAddress(QueryParser.QueryObject obj) throws SelectAddressException {

        // Returns the same Address object on every call and ignores the query.
        if (useNuwa == false) {
            LOG.info("Using Nuwa is disabled, return configured address instead: "
                    + this.address.toString());
            return this.address;
        }

        // Every pass counts, failed loads included. With maxSelectRetryTimes 3, passes 1 to 3 run
        // and the fourth throws.
        long retryTimes = 0;
        while (true) {
            retryTimes++;

            if (maxSelectRetryTimes > 0 && retryTimes > maxSelectRetryTimes) {
                throw new SelectAddressException("Failed to obtain metadata server address");
            }

            // A failed refresh keeps the old pool, but this pass still sleeps ten seconds and
            // retries rather than selecting from it.
            if (!loadAddress()) {
                LOG.warn("Failed to load address pool, retry again after 10 seconds");
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                }

                continue;
            }

            long index = 0;
            // Both names must be non-empty to use the hash. For example, project a and name b hash
            // the string a.b to 25666, and with three pooled addresses 25666 % 3 = 1 picks the
            // second entry in sorted order.
            if (obj != null && !obj.projectName.isEmpty() && !obj.name.isEmpty()) {
                // find host by hash
                index = Math.abs(ELFHash(obj.projectName + "." + obj.name));
            } else {
                // round robin
                index = counter++;
            }

            // Null when the pool is empty, which can happen after bad entries were removed. The
            // next pass then reloads, because an empty pool forces a refresh.
            String address = getAddress(index);
            if (address == null || address.isEmpty()) {
                LOG.info("Address is empty, remove this address and try next.");
                // remove this address
                removeBadAddress(address);
                continue;
            }

            LOG.info("Found next address: " + address);

            URI url = null;
            try {
                url = new URI(address);
                String host = url.getHost();
                int port = url.getPort();
                if (host == null || port == -1) {
                    LOG.error("Invalid address found and removed from pool: " + address
                            + ", host or port is empty");
                    removeBadAddress(address);
                    continue;
                }

                return new Address(host, port);
            } catch (URISyntaxException e) {
                LOG.error("Invalid address found and removed from pool: " + address + ", error: "
                        + e.getMessage());
                removeBadAddress(address);
                continue;
            }
        }
    }

    public Address selectAddress() throws SelectAddressException {
        return selectAddress(null);
    }

    /**
     * Returns true when the pool is still fresh or was just replaced, and false when the loader
     * threw or returned nothing. The loader call runs outside the lock, so concurrent callers that
     * both see a stale pool may each load, and the last replacement wins.
     */
    private boolean loadAddress() {
        long curTime = System.currentTimeMillis();
        boolean needFlush = false;

        synchronized (addressPool) {
            // lastLoadTime starts at -1 and the pool starts empty, so the first call always loads.
            // After that, a refresh happens once LOAD_PERIOD milliseconds (one minute by default)
            // have passed since the last load.
            if (addressPool.isEmpty() || lastLoadTime + LOAD_PERIOD <= curTime) {
                needFlush = true;
            }
        }

        if (!needFlush) {
            return true;
        }

        String[] addresses = null;

        try {
            addresses = loader.loadAddresses(this.serverUrl);
            if (addresses == null || addresses.length <= 0) {
                LOG.error("No available metadata server, "
                        + (this.serverUrl == null ? "" : "ServerUrl:" + this.serverUrl));
                return false;
            }

        } catch (Exception e) {
            LOG.error("Failed to load addresses from Nuwa, "
                    + (this.serverUrl == null ? "" : "ServerUrl:" + this.serverUrl) + ", error: "
                    + e.getMessage());
            return false;
        }

        synchronized (addressPool) {
            addressPool.clear();
            addressPool.addAll(Arrays.asList(addresses));
            // Sorting fixes the order however the loader returns entries, so a given hash maps to
            // the same entry whenever the pool holds the same addresses.
            Collections.sort(addressPool);
            lastLoadTime = System.currentTimeMillis();

            LOG.info("Addresses loaded from Nuwa: " + Arrays.toString(addresses));
        }

        return true;
    }

    private void removeBadAddress(String address) {
        synchronized (addressPool) {
            addressPool.remove(address);
        }
    }

    /**
     * Maps any non-negative index onto the pool by modulo; for example, round-robin counter 42
     * over four entries picks index 2.
     */
    private String getAddress(long index) {
        String address = null;
        synchronized (addressPool) {
            if (!addressPool.isEmpty()) {
                address = addressPool.get((int) (index % addressPool.size()));
            }
        }
        return address;
    }

    // hash function
    private long ELFHash(String str) {
        // Shift-and-fold string hash. Each character is added after a four-bit left shift, and any
        // bits in the top nibble of the low 32 are folded back 24 places and then cleared. The
        // result is masked to 31 bits, so it is never negative.
        long hash = 0;
        long x = 0;
        for (int i = 0; i < str.length(); i++) {
            hash = (hash << 4) + str.charAt(i);
            if ((x = hash & 0xf0000000L) != 0) {
                hash ^= (x >> 24);
                hash &= ~x;
            }
        }

        return (hash & 0x7fffffff);
    }
}
