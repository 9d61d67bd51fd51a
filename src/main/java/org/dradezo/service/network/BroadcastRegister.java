/*
 * Sends one GET to the view named at construction, with this machine's address as the ip
 * parameter, and logs the code and body of the reply. As a Runnable it never throws: every failure
 * becomes a warning.
 */
package org.dradezo.service.network;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.dradezo.domain.DradezoUrl;
import org.dradezo.util.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells the server that DradezoUrl's settings name that this node is there.
 */
public class BroadcastRegister implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(BroadcastRegister.class);

    private final String view;

    public BroadcastRegister() {
        this("registerNode.view");
    }

    /**
     * Lets a subclass send the same request to another view.
     */
    protected BroadcastRegister(String view) {
        this.view = view;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new DradezoUrl(view, "ip", Util.getLocalIpAddress()).getURL().openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // getResponseCode sends the request and waits up to 10 s to connect and 10 s to read.
            int code = connection.getResponseCode();
            // For codes of 400 and above getInputStream throws, so the error stream is read
            // instead. That stream may be null, which try-with-resources accepts.
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                LOG.info(view + " answered " + code + ": " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
        } catch (Exception ex) {
            LOG.warn(view + " failed: " + ex);
        }
    }
}
