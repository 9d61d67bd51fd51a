/*
 * Tests the node end to end over HTTP. start launches the DradezoServer process on a free port
 * with two generated songs, writes a settings file pointing at it, and runs the web app in Jetty.
 * Tests drive rest/node.view calls and read attributes from the XML replies. Some tests also watch
 * the server's printed node list or record the sound sink. All tests share one running node, so
 * each sets its own playlist first, and tests that change credentials restore them in finally.
 */
package org.dradezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dradezo.domain.DradezoUrl;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the web app in Jetty from its web.xml, against the server stand-in (stubs/DradezoServer.java),
 * ffmpeg and the sound stand-in (stubs/sound-device.sh, which must be running).
 */
public class NodeTest {

    /**
     * A synchronized list, because the reader thread appends while test threads read the last
     * line.
     */
    private static final List<String> serverLines = Collections.synchronizedList(new ArrayList<>());
    private static File dir;
    private static String serverHost;
    private static Process server;
    private static Server jetty;
    private static WebAppContext webapp;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("dradezo").toFile();
        // Makes 60-second stereo 440 Hz tones named 1.mp3 and 2.mp3. The server process looks
        // songs up by file name without extension, so the ids are "1" and "2". waitFor ensures
        // both files exist before the server starts.
        for (String id : new String[] {"1", "2"}) {
            new ProcessBuilder("ffmpeg", "-v", "0", "-f", "lavfi", "-i", "sine=frequency=440:duration=60", "-ac", "2", "-y", dir + "/" + id + ".mp3").inheritIO().start().waitFor();
        }
        int port;
        // Binding port 0 picks a free port, which is released again for the child process to use.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        serverHost = "localhost:" + port;
        // Starts the server from source with the port and song folder; the credentials fall back
        // to its defaults. Standard error is merged into standard output, so errors also reach
        // serverLines.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DradezoServer.java", String.valueOf(port), dir.getPath()).redirectErrorStream(true).start();
        // Drains the child's output into serverLines, which also keeps its pipe from filling up.
        new Thread(() -> new BufferedReader(new InputStreamReader(server.getInputStream())).lines().forEach(serverLines::add)).start();
        awaitServer(line -> line.startsWith("Dradezo server stand-in"));

        File settings = new File(dir, "node.properties");
        // Only host and context are given, so SettingsService.init leaves the other DradezoUrl
        // fields as they are.
        Files.writeString(settings.toPath(), "host=" + serverHost + "\ncontext=default\n");
        // Must be set before jetty.start, so the web app reads this file.
        System.setProperty("dradezo.settings", settings.getPath());
        jetty = new Server(0);
        webapp = new WebAppContext("src/main/webapp", "/");
        // Parent-first loading makes the test and the web app share one DradezoUrl class. The
        // checks on DradezoUrl's URL and CLIENT rely on that.
        webapp.setParentLoaderPriority(true);
        jetty.setHandler(webapp);
        jetty.start();
        // Jetty was given port 0, so the real port is read from the connector after start.
        base = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/";
        // Waits until starting the web app has registered this node with the server.
        awaitServer(listing(true));
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        server.destroy();
    }

    @Test
    public void indexPageShowsTheServerFromTheSettingsFile() throws Exception {
        String page = get("");
        assertTrue(page.contains("DRADEZO NODE REST API 3.0.0"));
        assertTrue(page.contains("<b>SRV:</b> http://" + serverHost + "<br>"));
        assertTrue(get("img/node.png").contains("PNG"));
    }

    @Test
    public void setGetAndClearThePlaylist() throws Exception {
        // set/3,1,2 makes index 0 current even though no song 3 exists; clear moves it to -1.
        assertEquals("0", attribute(call("set/3,1,2"), "currentIndex"));
        String playlist = call("get");
        assertTrue(playlist.startsWith("<dradezo-response "));
        assertTrue(playlist.contains("<entry id=\"3\"/><entry id=\"1\"/><entry id=\"2\"/></playlist>"));
        assertEquals("-1", attribute(call("clear"), "currentIndex"));
        assertTrue(call("get").contains("></playlist>"));
        assertEquals("-1", attribute(call("status"), "currentIndex"));
    }

    @Test
    public void credentialChangesTheServerAndThePassword() throws Exception {
        try {
            // The path carries user, password, secure flag, host:port and context. enc%3A in the
            // URL is "enc:" URL-encoded, followed by the password's hex encoding.
            call("setCredential/bob/secret/false/localhost:4040/music");
            assertTrue(get("").contains("<b>USR:</b> bob<br><b>SRV:</b> http://localhost:4040/music<br>"));
            assertTrue(new DradezoUrl("1").getURL().toString().contains("&u=bob&p=enc%3A736563726574&id=1"));
            // A context containing an escaped space must still reach the server: awaitPlayed only
            // succeeds once song 1 has streamed and played.
            call("setCredential/admin/admin/false/" + serverHost + "/my%20music");
            call("set/1");
            call("start");
            awaitPlayed();
        } finally {
            // Restores working credentials whatever failed, because later tests need the server to
            // accept them.
            call("setCredential/admin/admin/false/" + serverHost + "/default");
        }
    }

    @Test
    public void registerAndUnregister() throws Exception {
        call("register");
        awaitServer(listing(true));
        // The unregister reply already reports registered="false" before the server's listing is
        // checked.
        assertEquals("false", attribute(call("unregister"), "registered"));
        awaitServer(listing(false));
        assertEquals("true", attribute(call("register"), "registered"));
        awaitServer(listing(true));
    }

    @Test
    public void refusedCredentialAndMissingSongLeaveTheNodeAnswering() throws Exception {
        try {
            call("setCredential/bob/wrong/false/" + serverHost + "/default");
            // Counts the server lines so far; no new line afterwards means the server's node set
            // did not change while the password was refused.
            int from = serverLines.size();
            call("register");
            call("set/1");
            call("start");
            Thread.sleep(1000);
            assertEquals("false", attribute(call("status"), "playing"));
            assertEquals(from, serverLines.size());
        } finally {
            call("setCredential/admin/admin/false/" + serverHost + "/default");
        }
        // There is no 9.mp3, so the server answers 404 and playback must not start.
        call("set/9");
        call("start");
        Thread.sleep(1000);
        assertEquals("false", attribute(call("status"), "playing"));
    }

    @Test
    public void nodeStartWritesSettingsAndRegistersAndStopUnregisters() throws Exception {
        String settings = System.getProperty("dradezo.settings");
        File firstUse = new File(dir, "first/node.properties");
        try {
            call("register");
            awaitServer(listing(true));
            // Stopping the web app must unregister the node. Starting it again with a missing
            // settings file must register it and write that file.
            webapp.stop();
            awaitServer(listing(false));
            System.setProperty("dradezo.settings", firstUse.getPath());
            webapp.start();
            awaitServer(listing(true));
            // Properties.store escapes ':' as "\:", so the host line reads "host=localhost\:PORT".
            assertTrue(Files.readString(firstUse.toPath()).contains("host=" + serverHost.replace(":", "\\:")));
        } finally {
            System.setProperty("dradezo.settings", settings);
        }
    }

    @Test
    public void startPlaysTheSongOnTheSoundDevice() throws Exception {
        call("set/1,2");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Captures standard error around the start call to check the logged stream line. It is
        // restored in finally before anything is asserted.
        System.setErr(new PrintStream(log, true));
        try {
            assertEquals("true", attribute(call("start"), "playing"));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Playing stream - id 1 "));
        // The logged stream URL must not carry the password parameter.
        assertFalse(log.toString().contains("p=admin"));
        assertEquals("true", attribute(awaitPlayed(), "playing"));
        // The peak is on the 16-bit scale, where 32767 is the maximum.
        assertTrue(recordPeak() > 1000);
    }

    @Test
    public void pauseHoldsThePositionAndResumeGoesOn() throws Exception {
        call("set/1");
        call("start");
        awaitPlayed();
        String paused = call("pause");
        assertEquals("true", attribute(paused, "paused"));
        // 1.5 s is long enough for the position to have moved had the pause not held.
        Thread.sleep(1500);
        assertEquals(attribute(paused, "position"), attribute(call("status"), "position"));
        assertEquals("true", attribute(call("resume"), "playing"));
    }

    @Test
    public void stopClosesThePlayer() throws Exception {
        call("set/1");
        call("start");
        String stopped = call("stop");
        assertEquals("false", attribute(stopped, "playing"));
        // Both flags are false after stop, which tells a closed player apart from a paused one.
        assertEquals("false", attribute(stopped, "paused"));
    }

    @Test
    public void skipPlaysTheNextSongAndStaysOnTheLast() throws Exception {
        call("set/1,2");
        call("start");
        String skipped = call("skip");
        assertEquals("1", attribute(skipped, "currentIndex"));
        assertEquals("true", attribute(skipped, "playing"));
        // A second skip on the last song keeps currentIndex at 1.
        assertEquals("1", attribute(call("skip"), "currentIndex"));
    }

    @Test
    public void skipToPlaysTheSongFromTheOffset() throws Exception {
        call("set/1,2");
        call("start");
        String skipped = call("skip/0/30");
        assertEquals("0", attribute(skipped, "currentIndex"));
        assertEquals("true", attribute(skipped, "playing"));
        // The 30-second offset counts toward the reported position.
        assertTrue(Integer.parseInt(attribute(skipped, "position")) >= 30);
    }

    @Test
    public void gainSetBeforeStartHoldsAndIsAppliedOnTheLine() throws Exception {
        call("set/1");
        call("setGain/0.5");
        // The gain set before start is kept by the new player and reported back as "0.5".
        assertEquals("0.5", attribute(call("start"), "gain"));
        int half = recordPeak();
        call("setGain/1.0");
        // Half gain is about -6 dB, which halves the amplitude. Full gain must beat 1.5 times that
        // peak in integer math: a half peak of 8000 needs more than 12000.
        assertTrue(recordPeak() > half * 3 / 2);
    }

    private static String call(String path) throws IOException {
        return get("rest/node.view/" + path);
    }

    private static String get(String path) throws IOException {
        try (InputStream in = new URL(base + path).openStream()) {
            // ISO-8859-1 maps every byte to one char, so binary bodies such as the PNG survive and
            // "PNG" in its header can be matched.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    private static String attribute(String xml, String name) {
        // The leading space makes the match start a whole attribute name. The first match wins,
        // and on failure the whole XML is shown as the message.
        Matcher matcher = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(xml);
        assertTrue(xml, matcher.find());
        return matcher.group(1);
    }

    /** Waits until the sound device has played a second of the song, and answers the status. */
    private static String awaitPlayed() throws Exception {
        String status = call("status");
        // Polls every 100 ms for up to about 5 s while the position is still 0. The next check
        // wants exactly 1, so a poll that first sees 2 fails.
        for (int i = 0; i < 50 && attribute(status, "position").equals("0"); i++) {
            Thread.sleep(100);
            status = call("status");
        }
        assertEquals("1", attribute(status, "position"));
        return status;
    }

    /** Whether the server stand-in's set of nodes holds this node, under its client name as it is now. */
    private static Predicate<String> listing(boolean node) {
        // Removing brackets and commas turns "[X A, Y B]" into " X A  Y B ", so " CLIENT " matches
        // only a whole word. The node argument chooses whether presence or absence passes.
        return line -> line.startsWith("registered nodes:") && line.replaceAll("[\\[\\],]", " ").contains(" " + DradezoUrl.CLIENT + " ") == node;
    }

    /** Waits until the server stand-in's last line passes the test. */
    private static void awaitServer(Predicate<String> test) throws InterruptedException {
        // Tries about every 100 ms for up to 10 s, and tests an empty string while no line has
        // arrived.
        for (int i = 0; i < 100 && !test.test(serverLines.isEmpty() ? "" : serverLines.get(serverLines.size() - 1)); i++) {
            Thread.sleep(100);
        }
        assertTrue("the server stand-in's last line: " + serverLines, test.test(serverLines.get(serverLines.size() - 1)));
    }

    /** The loudest sample that the sound stand-in's sink plays in half a second. */
    private static int recordPeak() throws Exception {
        // Records raw signed 16-bit little-endian samples from the node.monitor source.
        Process parec = new ProcessBuilder("parec", "-d", "node.monitor", "--raw", "--format=s16le").start();
        // 88200 bytes are 44100 two-byte samples, half a second of 44.1 kHz stereo.
        byte[] pcm = parec.getInputStream().readNBytes(88200);
        parec.destroy();
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // The low byte is masked to stay unsigned and the shifted high byte keeps the sign.
            // Bytes 0x00, 0x80 give -32768, whose absolute value fits in the int result.
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        return peak;
    }
}
