/*
 * Servlet lifecycle hooks. On init it prepares the settings, starts node registration on a
 * separate thread and logs the audio mixers. On destroy it starts unregistration the same way.
 * Neither thread is joined, so both init and destroy return without waiting for the network work
 * to finish.
 */
package org.dradezo.service;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.dradezo.service.jukebox.LocalAudioDeviceList;
import org.dradezo.service.network.BroadcastRegister;
import org.dradezo.service.network.BroadcastUnregister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initializes settings, registers the node and lists the local audio devices on startup;
 * unregisters the node on shutdown.
 */
public class SystemService extends HttpServlet {

    private static final Logger LOG = LoggerFactory.getLogger(SystemService.class);

    private VersionService versionService;
    private SettingsService settingService;

    @Override
    public void init() throws ServletException {
        try {

            // An instance that is already present is kept rather than replaced.
            versionService = versionService != null ? versionService : new VersionService();

            settingService = settingService != null ? settingService : new SettingsService();
            // The settings service receives the version service before its init runs, and init
            // runs before initFirstUse.
            settingService.setVersionService(versionService);
            settingService.init();
            settingService.initFirstUse();

            LOG.info("auto register Node ...");
            Thread broadcastRegister = new Thread(new BroadcastRegister());
            broadcastRegister.start();

            LOG.info("init LocalAudioDeviceList ...");
            LocalAudioDeviceList.logMixers();

        } catch (IOException e) {
            LOG.error("failed init LocalAudioDeviceList.", e);
        }
    }

    @Override
    public void destroy() {
        try {

            LOG.info("auto unregister Node ...");
            // Because destroy does not wait for this thread, unregistration may still be running
            // after the servlet is gone.
            Thread broadcastUnregister = new Thread(new BroadcastUnregister());
            broadcastUnregister.start();


        } catch (Exception e) {
            LOG.error("failed auto unregister Node.", e);
        }
    }

}
