/*
 * Renders the player and device state as one self-closing status element, using a helper that
 * RestPlaylist also calls for its root element.
 */
package org.dradezo.response;

import org.dradezo.controller.DeviceController;
import org.dradezo.controller.PlaylistController;

public class RestStatus {

    private final PlaylistController player;
    private final DeviceController device;

    public RestStatus(PlaylistController player, DeviceController device) {
        this.player = player;
        this.device = device;
    }

    public String toXMLResponse() {
        return "<status " + attributes(player, device) + "/>";
    }

    /**
     * Returns the attributes with no leading space, so callers add it. Values come from string
     * concatenation: booleans give "true" or "false", and a float gain of 0.5 gives "0.5".
     */
    static String attributes(PlaylistController player, DeviceController device) {
        return "currentIndex=\"" + player.getCurrentIndex() + "\" playing=\"" + player.isPlaying() + "\" paused=\"" + player.isPaused()
                + "\" gain=\"" + player.getGain() + "\" position=\"" + player.getCurrentOffset() + "\" registered=\"" + device.isRegistered() + "\"";
    }
}
