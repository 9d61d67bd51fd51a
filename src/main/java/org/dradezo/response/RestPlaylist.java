/*
 * Renders a playlist as XML: the root playlist element carries the same status attributes as
 * RestStatus, then one empty entry element per id, in list order.
 */
package org.dradezo.response;

import java.util.ArrayList;

import org.dradezo.controller.DeviceController;
import org.dradezo.controller.PlaylistController;

public class RestPlaylist {

    private final ArrayList<String> playlist;
    private final PlaylistController player;

    public RestPlaylist(ArrayList<String> playlist, PlaylistController player) {
        this.playlist = playlist;
        this.player = player;
    }

    public String toXMLResponse() {
        // Only the player comes from the constructor; the registered flag always comes from
        // DeviceController.getInstance(). An empty list gives "<playlist ...></playlist>", which
        // NodeTest matches as "></playlist>".
        StringBuilder response = new StringBuilder("<playlist " + RestStatus.attributes(player, DeviceController.getInstance()) + ">");
        for (String id : playlist) {
            // For ids 3,1,2 the body is <entry id="3"/><entry id="1"/><entry id="2"/>, with each
            // id copied as given.
            response.append("<entry id=\"").append(id).append("\"/>");
        }
        return response.append("</playlist>").toString();
    }
}
