/*
 * Keeps a cached local IP address current by running a lookup on a single background thread. The
 * lookup runs at once, then again 90 seconds after each lookup finishes. Readers get whatever the
 * last lookup or setLocalIpAddress stored, which may be null until the first lookup completes.
 */
package org.dradezo.service;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.dradezo.util.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically looks up the local IP address.
 */
public class NetworkService {

    private static final Logger LOG = LoggerFactory.getLogger(NetworkService.class);

    /**
     * The thread is a daemon, so the pending schedule does not keep the JVM alive at shutdown.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });

    private static final long LOCAL_IP_LOOKUP_DELAY_SECONDS = 90L;

    /**
     * Volatile so that a value written by the scheduler thread is visible to callers on other
     * threads.
     */
    private volatile String localIpAddress;

    public NetworkService() {
        LOG.debug("public NetworkService()");

        scheduleLocalIpAddressLookup();
    }

    public void init(){
        LOG.debug("public NetworkService() - init()");

        scheduleLocalIpAddressLookup();
    }

    public String getLocalIpAddress() {
        LOG.debug("getLocalIpAddress()");

        return localIpAddress;
    }

    public void setLocalIpAddress(String localIpAddress) {
        this.localIpAddress = localIpAddress;
    }

    private void scheduleLocalIpAddressLookup() {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                localIpAddress = Util.getLocalIpAddress();
            }
        };

        // A fixed delay counts from the end of each run, so slow lookups never overlap.
        executor.scheduleWithFixedDelay(task, 0L, LOCAL_IP_LOOKUP_DELAY_SECONDS, TimeUnit.SECONDS);
    }



}
