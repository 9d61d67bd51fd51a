/*
 * Logs a header line, then one info line per mixer name reported by the Java Sound AudioSystem, in
 * the order it returns them. If there are no mixers, only the header is logged.
 */
package org.dradezo.service.jukebox;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.dradezo.service.SystemService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the names of the locally available sound mixers.
 *
 */

public class LocalAudioDeviceList {

    private static final Logger LOG = LoggerFactory.getLogger(SystemService.class);

    public static void logMixers() {
        Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
        LOG.info("Available local audio mixers:");
        for(int cnt = 0; cnt < mixerInfo.length; cnt++) {
            LOG.info(mixerInfo[cnt].getName());
        }
    }

}
