/*
 * Exposes the node's playback and registration commands as GET endpoints under /rest/node.view.
 * Each endpoint applies its command to the shared PlaylistController or DeviceController
 * singletons, or to DradezoUrl's static fields. It then replies with an XML status snapshot built
 * by RestStatus and wrapped by RestResponse.createOKResponse. Because state lives in singletons
 * and statics, every resource instance and request sees the same player, device and server
 * settings.
 */
package org.dradezo.controller;

import java.util.ArrayList;
import java.util.Arrays;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.dradezo.domain.DradezoUrl;
import org.dradezo.response.RestPlaylist;
import org.dradezo.response.RestResponse;
import org.dradezo.response.RestStatus;
import org.dradezo.service.network.BroadcastRegister;
import org.dradezo.service.network.BroadcastUnregister;
import org.dradezo.util.StringUtil;
import org.dradezo.util.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/rest/node.view")
public class NodeController {

    private static final Logger LOG = LoggerFactory.getLogger(NodeController.class);

    public static final String SRV_VERSION = "7.0";
    public static final String API_VERSION = "3.0.0";

    private PlaylistController player;
    private DeviceController device;

    /**
     * The singletons are fetched here, so a new resource instance per request still works on the
     * same player and device.
     */
    public NodeController() {
        super();
        player = PlaylistController.getInstance();
        device = DeviceController.getInstance();
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("/status")
    public String status() {
        return new RestResponse().createOKResponse(new RestStatus(player, device).toXMLResponse());
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("/set/{ids}")
    public String set(@PathParam("ids") String ids) {
        // Commas separate the IDs, so "1,2,3" gives ["1","2","3"], while "1,2," gives ["1","2"]
        // because split drops trailing empty strings. The result is copied into an ArrayList
        // because setPlaylist takes that type and the controller keeps this list as its own.
        ArrayList<String> items = new ArrayList<>(Arrays.asList(ids.split(",")));
        // Replacing the playlist moves the index to 0 when the list has items but does not start
        // playback.
        player.setPlaylist(items);
        return new RestResponse().createOKResponse(new RestStatus(player, device).toXMLResponse());
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("/start")
    public String start() throws Exception {
        // Plays the item at the current index from offset 0; errors inside play, such as an empty
        // playlist, are printed rather than thrown.
        player.play(0);
        return new RestResponse().createOKResponse(new RestStatus(player, device).toXMLResponse());
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("/stop")
    public String stop() {
        player.stop();
        return new RestResponse().createOKResponse(new RestStatus(player, device).toXMLResponse());
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("/pause")
    public String pause() {
        player.pause();
        return new RestResponse().createOKResponse(new RestStatus(player, device).toXMLResponse());
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("/resume")
    public String resume() {
        player.resume();
        return new RestResponse().createOKResponse(new RestStatus(player, device).toXMLResponse());
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("/get")
    public String get() {
        return new RestResponse().createOKResponse(new RestPlaylist(player.getPlaylist(), player).toXMLResponse());
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("/clear")
    public String clear() {
        player.clear();
        return new RestResponse().createOKResponse(new RestStatus(player, device).toXMLResponse());
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("/skip/{index}/{offset}")
    public String skip(@PathParam("index") int index, @PathParam("offset") int offset) throws Exception {
        // setCurrentIndex ignores an index at or beyond the playlist size and starts playback at
        // the offset otherwise.
        player.setCurrentIndex(index, offset);
        // If the player is now playing, this restarts it from the same offset; otherwise it pauses
        // any existing player.
        player.setCurrentOffset(offset);
        return new RestResponse().createOKResponse(new RestStatus(player, device).toXMLResponse());
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("/skip")
    public String skip() {
        // Advances one item from the start. From index 1 in a three-item list this plays index 2,
        // and from index 2 the index 3 fails the size check, so nothing changes.
        player.setCurrentIndex(player.getCurrentIndex() + 1, 0);
        return new RestResponse().createOKResponse(new RestStatus(player, device).toXMLResponse());
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("/setGain/{gain}")
    public String gain(@PathParam("gain") float gain) {
        // The gain is stored even with no player, so the next track picks it up; "/setGain/0.5"
        // arrives as 0.5f.
        player.setGain(gain);
        return new RestResponse().createOKResponse(new RestStatus(player, device).toXMLResponse());
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("/register")
    public String register() {
        // The broadcast runs on its own thread, and the flag is set at once without waiting for it
        // to finish.
        Thread broadcastRegister = new Thread(new BroadcastRegister());
        broadcastRegister.start();
        device.setRegistered(true);
        return new RestResponse().createOKResponse(new RestStatus(player, device).toXMLResponse());
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("/unregister")
    public String unregister() {
        Thread broadcastUnregister = new Thread(new BroadcastUnregister());
        broadcastUnregister.start();
        device.setRegistered(false);
        return new RestResponse().createOKResponse(new RestStatus(player, device).toXMLResponse());
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("/setCredential/{username}/{password}/{secure}/{host}/{context}")
    public String credential(@PathParam("username") String username, @PathParam("password") String password, @PathParam("secure") boolean secure, @PathParam("host") String host, @PathParam("context") String context) {
        // These statics are shared by the whole process, so the new values take effect for every
        // later DradezoUrl use and for the index page.
        DradezoUrl.IS_SECURE = secure;
        DradezoUrl.HOSTNAME = host;
        DradezoUrl.CONTEXT = context;
        DradezoUrl.USERNAME = username;
        // The client name joins "node-" with the local IP address, which is worked out again on
        // each call.
        DradezoUrl.CLIENT = "node-" + Util.getLocalIpAddress();
        // The password is stored as "enc:" followed by StringUtil.utf8HexEncode of the plain
        // value.
        DradezoUrl.PASSWORD = "enc:" + StringUtil.utf8HexEncode(password);
        LOG.debug("Set new Dradezo server credential.");
        LOG.debug("Host: " + (secure ? "https://" : "http://") + DradezoUrl.HOSTNAME + ("default".equals(DradezoUrl.CONTEXT) ? "/" : "/" + DradezoUrl.CONTEXT));
        LOG.debug("Username: " + DradezoUrl.USERNAME);
        LOG.debug("Password: ********");
        return new RestResponse().createOKResponse(new RestStatus(player, device).toXMLResponse());
    }
}
