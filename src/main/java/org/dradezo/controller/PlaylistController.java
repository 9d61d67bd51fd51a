/*
 * Owns the play queue and the one LocalAudioPlayer that plays it. Each track is played by running
 * ffmpeg from a start offset and feeding its raw PCM output to a new player. The queue is a list
 * of IDs turned into stream URLs by DradezoUrl, and currentIndex points into it. Gain and the last
 * start offset are kept here, so values reported to callers stay right across player restarts and
 * while no player exists.
 */
package org.dradezo.controller;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.dradezo.domain.DradezoUrl;
import org.dradezo.service.TranscodingService;
import org.dradezo.service.jukebox.LocalAudioPlayer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaylistController implements LocalAudioPlayer.Listener {

    private static final Logger LOG = LoggerFactory.getLogger(PlaylistController.class);

    private LocalAudioPlayer localAudioPlayer;

    /**
     * Built lazily under the synchronized getInstance, so concurrent first calls still share one
     * instance.
     */
    private static PlaylistController INSTANCE = null;

    private ArrayList<String> playlist = new ArrayList<>();
    private float gain = 0.75f;
    /**
     * A value of -1 means no current item; it is used while the playlist is empty.
     */
    private int currentIndex = -1;
    /**
     * Start offset of the current player; getCurrentOffset adds it to the player's position
     * because each player starts counting from its own start.
     */
    private int lastOffset = 0;

    public static synchronized PlaylistController getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new PlaylistController();
        }
        return INSTANCE;
    }

    private PlaylistController(){}

    public synchronized void play(int offset) {
        try {
            // With currentIndex -1 or past the end, get throws; the catch below only prints it, so
            // nothing plays.
            DradezoUrl url = new DradezoUrl(playlist.get(currentIndex));
            LOG.info("Playing stream - id " + playlist.get(currentIndex) + " offset: " + offset);
            lastOffset = offset;

            // The old player is paused and closed before a new one is made, so two streams never
            // play at once.
            pause();
            stop();
            createPlayer(url.getURL().toString(), offset);
            localAudioPlayer.play();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized void resume() {
        try {
            localAudioPlayer.play();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stop() {
        try {
            if(localAudioPlayer != null)
                localAudioPlayer.close();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void clear() {
        stop();
        // setPlaylist leaves the index unchanged for an empty list, so it is reset explicitly
        // after this.
        setPlaylist(new ArrayList<>());//Replace old playlist with an empty one
        currentIndex = -1;
    }

    public synchronized void pause() {
        try {
            if(localAudioPlayer != null)
                localAudioPlayer.pause();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setGain(float gain) {
        try {
            this.gain = gain;
            // With no player yet, the stored gain is applied by createPlayer when the next one is
            // made.
            if(localAudioPlayer == null) {
                return;
            }
            localAudioPlayer.setGain(gain);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public ArrayList<String> getPlaylist() {
        return playlist;
    }

    public void setPlaylist(ArrayList<String> playlist) {
        // Only a non-empty list resets the index to 0. The list is kept by reference, so the list
        // getPlaylist returns is the live queue.
        if(playlist.size() > 0)
            this.currentIndex = 0;
        this.playlist = playlist;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex, int offset) {
        // Only the upper bound is checked: with three items, index 3 is ignored and index 2 plays.
        if(playlist.size() > currentIndex) {
            this.currentIndex = currentIndex;
            play(offset);
        }
    }

    public boolean isRegistered() {
        return false;
    }

    public boolean isPlaying() {
        return localAudioPlayer == null ? false : localAudioPlayer.getState() == LocalAudioPlayer.State.PLAYING;
    }

    public boolean isPaused() {
        // With no player this reports paused.
        return localAudioPlayer == null ? true : localAudioPlayer.getState() == LocalAudioPlayer.State.PAUSED;
    }

    public float getGain() {
        return localAudioPlayer == null ? gain : localAudioPlayer.getGain();
    }

    public int getCurrentOffset() {
        // Example: a track started at offset 60 whose player reports position 15 gives 75.
        return localAudioPlayer == null ? 0 : localAudioPlayer.getPosition() + lastOffset;
    }

    public synchronized void setCurrentOffset(int offset) throws Exception {
        // Repositioning restarts a playing track from the new offset; a player in any other state
        // is paused.
        if(localAudioPlayer != null && localAudioPlayer.getState() == LocalAudioPlayer.State.PLAYING) {
            play(offset);
        } else if(localAudioPlayer != null) {
            localAudioPlayer.pause();
        }
    }

    public synchronized void createPlayer(String url, int offset) {
        try {

            TranscodingService transcodingService = new TranscodingService();

            // Decode the stream from the given offset to raw 16-bit big-endian stereo PCM
            String[] command = {"ffmpeg", "-ss", String.valueOf(offset), "-i", url, "-map", "0:0", "-v", "0", "-ar", "44100", "-ac", "2", "-f", "s16be", "-"};
            // The resulting stream is wrapped in a buffer and handed to a new player that reports
            // state changes back here. The stored gain is applied so volume carries over between
            // tracks.
            InputStream in = transcodingService.createTranscodeInputStream(command, 320, null);
            localAudioPlayer = new LocalAudioPlayer(new BufferedInputStream(in), this);
            localAudioPlayer.setGain(gain);
        } catch (Exception x) {
            // Checked failures are rethrown unchecked; when called from play they reach its catch
            // and are printed.
            throw new RuntimeException(x);
        }
    }

    /**
     * State changes are only logged; they never move to the next item.
     */
    @Override
    public void stateChanged(LocalAudioPlayer player, LocalAudioPlayer.State state) {
        LOG.debug("changeState: " + state);
    }
}
