/*
 * Runs an external command as a child process and hands back its standard output as a stream. A
 * separate thread pumps the given input into the child, so the caller can read output while input
 * is still being written.
 */
package org.dradezo.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranscodingService {

    private static final Logger LOG = LoggerFactory.getLogger(TranscodingService.class);

    /**
     * Starts the command (an argument list, no shell) and returns its standard output;
     * a non-null stream is fed to its standard input.
     */
    public InputStream createTranscodeInputStream(String[] command, int bitRate, InputStream in) throws IOException {
        LOG.debug("Transcoding at " + bitRate + " kbps with " + command[0]);
        // Discarding standard error means an unread error pipe can never fill up and stall the
        // child. command must hold at least one element, or command[0] above throws.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        OutputStream stdin = process.getOutputStream();
        if (in == null) {
            // Closing standard input at once gives the child end-of-input instead of leaving it
            // waiting for data.
            stdin.close();
        } else {
            // The thread closes both streams when the copy ends, which signals end of input to the
            // child. A write failure, for instance after the child exits, is only logged.
            new Thread(() -> {
                try (stdin; in) {
                    in.transferTo(stdin);
                } catch (IOException ex) {
                    LOG.debug("Transcoding input ended: " + ex);
                }
            }).start();
        }
        return process.getInputStream();
    }
}
