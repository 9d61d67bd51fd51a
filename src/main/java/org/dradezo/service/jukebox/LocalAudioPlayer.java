/*
 * Keeps a three-state machine (PAUSED, PLAYING, CLOSED) guarded by the object's lock. A reader
 * thread pulls PCM from the stream and writes it to the opened line. Each state change wakes the
 * reader through notifyAll and reports to the listener. Playback starts PAUSED, so nothing is
 * heard until play().
 */
package org.dradezo.service.jukebox;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays 16-bit big-endian stereo 44.1 kHz PCM on the sound device, in a thread of its own.
 */
public class LocalAudioPlayer {

    private static final Logger LOG = LoggerFactory.getLogger(LocalAudioPlayer.class);
    /**
     * 16-bit stereo makes 4 bytes per frame, and one second is 44100 frames.
     */
    private static final AudioFormat FORMAT = new AudioFormat(44100f, 16, 2, true, true);

    public enum State { PLAYING, PAUSED, CLOSED }

    public interface Listener {
        void stateChanged(LocalAudioPlayer player, State state);
    }

    private final InputStream in;
    private final Listener listener;
    private final SourceDataLine line;
    private State state = State.PAUSED;
    private float gain = 1.0f;
    /**
     * Holds the position captured at close, because getPosition stops reading the line once the
     * state is CLOSED.
     */
    private int closedPosition;

    public LocalAudioPlayer(InputStream in, Listener listener) throws LineUnavailableException {
        this.in = in;
        this.listener = listener;
        line = AudioSystem.getSourceDataLine(FORMAT);
        line.open(FORMAT);
        // The reader starts right away. It fetches its first buffer, then blocks in wait until
        // play() or close().
        new Thread(this::run, "LocalAudioPlayer").start();
    }

    public synchronized void play() {
        if (state == State.PAUSED) {
            // Calls made in any state other than PAUSED do nothing, so repeated play() calls are
            // harmless.
            line.start();
            setState(State.PLAYING);
        }
    }

    public synchronized void pause() {
        if (state == State.PLAYING) {
            line.stop();
            setState(State.PAUSED);
        }
    }

    public synchronized void close() {
        if (state != State.CLOSED) {
            // This must run before setState(CLOSED); otherwise getPosition would return the stale
            // closedPosition, 0 on a first close.
            closedPosition = getPosition();
            setState(State.CLOSED);
            line.close();
            try {
                in.close();
            } catch (IOException ex) {
                LOG.debug("Closing the stream failed: " + ex);
            }
        }
    }

    public synchronized void setGain(float gain) {
        this.gain = gain;
        if (line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            FloatControl control = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
            // Converts the linear gain to decibels: 0.5 gives about -6.02 dB, 1.0 gives 0 dB, and
            // 0 gives minus infinity, which is clamped to the control's minimum. The field keeps
            // the requested linear value even when the line has no gain control.
            float dB = (float) (20 * Math.log10(gain));
            control.setValue(Math.max(control.getMinimum(), Math.min(control.getMaximum(), dB)));
        }
    }

    public synchronized float getGain() {
        return gain;
    }

    public synchronized State getState() {
        return state;
    }

    /** Whole seconds played. */
    public synchronized int getPosition() {
        // Integer division truncates: 88200 frames give 2, and 88199 give 1.
        return state == State.CLOSED ? closedPosition : (int) (line.getLongFramePosition() / (long) FORMAT.getFrameRate());
    }

    private void setState(State state) {
        this.state = state;
        // Wakes the reader blocked in run. The listener is called while this thread still holds
        // the lock.
        notifyAll();
        listener.stateChanged(this, state);
    }

    private void run() {
        byte[] buffer = new byte[16384];
        try {
            int n;
            // readNBytes returns fewer bytes than the buffer holds only at end of stream, and 0
            // ends the loop.
            while ((n = in.readNBytes(buffer, 0, buffer.length)) > 0) {
                synchronized (this) {
                    // The loop re-checks after each wake. A buffer read before a pause is held and
                    // written after resume.
                    while (state == State.PAUSED) {
                        wait();
                    }
                    if (state == State.CLOSED) {
                        return;
                    }
                }
                // Drops any trailing partial frame: with 4-byte frames, n = 16383 writes 16380
                // bytes. The write happens outside the lock, so pause and close are never blocked
                // behind it.
                line.write(buffer, 0, n - n % FORMAT.getFrameSize());
            }
            // Lets queued audio finish playing before the finally block closes the line.
            line.drain();
        } catch (Exception ex) {
            LOG.debug("Playback ended: " + ex);
        } finally {
            // Moves the player to CLOSED however the loop ended. If close() was already called,
            // this call does nothing.
            close();
        }
    }
}
