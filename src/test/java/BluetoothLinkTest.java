/*
 * Runs a real link between this JVM, which hosts, and a PeerPhone child process, which searches
 * and connects, both on BlueCove's emulated stack and sharing one RMI registry port. The test
 * reads the peer's "found" line, waits for the link, checks the client's type 0 message, then
 * checks that each later message comes back unchanged. Finally it sends an 800 message, which
 * makes the peer close, and waits for the host to notice the drop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * Two phones on BlueCove's emulated stack: this process hosts, a PeerPhone process searches,
 * connects and sends the game's messages back.
 */
public class BluetoothLinkTest {
    private static final String UUID = "509bd5200dee11db83140810210c9a66";

    /**
     * Polls up to 500 times with 20 ms pauses, about 10 s. If nothing arrives, hasMessage stays
     * false, because the flag is cleared after every message, so the assertion fails before
     * message[0] is read.
     */
    private static String next(BluetoothSession session) {
        String[] message = null;
        for (int i = 0; i < 500 && message == null; i++) {
            message = session.receive();
            Phone.pause(20);
        }
        assertTrue(session.hasMessage());
        session.messageFlag = false;
        return message[0];
    }

    @Test
    public void aClientFindsTheHostAndTheyExchangeMessagesUntilTheLinkDrops() throws Exception {
        // Port 0 lets the OS pick a free port. The socket is closed at once so the emulator's
        // registry can bind the same number, which is also passed to the child.
        java.net.ServerSocket free = new java.net.ServerSocket(0);
        String port = String.valueOf(free.getLocalPort());
        free.close();
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        GameMidlet game = Phone.start();
        // The client's own type 0 message is still expected to end in ";0", so this value does not
        // reach that check.
        game.heroIndex = 3;
        BluetoothSession host = new BluetoothSession(UUID, game);
        assertTrue(host.open());
        host.startServer();
        assertTrue(host.serverOpen);

        // The child uses the same java binary and classpath and points at the same registry. Its
        // stderr is merged into stdout so the reader below sees every line.
        Process peer = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.awt.headless=true", "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
                "-Dbluecove.emu.rmiRegistryPort=" + port,
                "-cp", System.getProperty("java.class.path"), "PeerPhone", UUID).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(peer.getInputStream()));
        String line;
        // Lines before "found " are skipped. If the child exits first, line is null and the
        // assertEquals fails.
        while ((line = output.readLine()) != null && !line.startsWith("found ")) {
        }
        // Exactly one host may be found, and it must be this process's device.
        assertEquals("found " + host.localName, line);
        // connected is set by link on the server's accept thread once the client connects.
        Phone.waitFor(() -> host.connected);
        assertTrue(host.active);

        String name = next(host);
        assertTrue("the client names itself: " + name, name.startsWith("0;EmuDevice") && name.endsWith(";0"));
        // A type 1 join message with an empty name and face 0 is "1;;0". The peer echoes every
        // message except type 0 ones, so it comes back.
        assertTrue(host.send(game.joinMessage("1", "", (byte) 0)));
        assertEquals("1;;0", next(host));
        assertTrue(host.send("1;1;7;7;1;0;"));
        assertEquals("1;1;7;7;1;0;", next(host));
        // Each message was queued once, so nothing is left over.
        assertNull(host.receive());

        // The peer closes on 800. The host's reader then fails on the same socket, which clears
        // active and connected.
        host.send("800;0;0;0;0;0;");
        Phone.waitFor(() -> !host.active && !host.connected);
        peer.waitFor();
    }
}
