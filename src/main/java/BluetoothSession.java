import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The Bluetooth link between two phones (JSR-82, RFCOMM). The host offers the game's service and
 * waits for one client; the client finds hosts through discovery and connects. Each message is one
 * of the game's "a;b;c" strings, sent with writeUTF. Once the link is up each side sends its name
 * and chosen face as a type 0 message.
 */
public class BluetoothSession implements Runnable {
    public String uuid;
    private GameMidlet app;
    public HostDiscovery discovery = null;
    public String localName = "";
    public StreamConnection socket = null;
    private StreamConnectionNotifier server = null;
    private DataInputStream input = null;
    private DataOutputStream output = null;
    /**
     * Filled by the reader thread and emptied by receive.
     */
    private Vector inbox = new Vector();
    /**
     * The host's service is registered and waits for a client.
     */
    public boolean serverOpen = false;
    /**
     * The link is up. A client's search also sets it once it ends, and the search screen clears
     * it again.
     */
    public boolean connected = false;
    /**
     * The link's reader is running. It stops when the peer closes or the link drops.
     */
    public boolean active = false;
    /**
     * The local device answered, so its name is known.
     */
    public boolean ready = false;
    /**
     * Cleared by each new search.
     */
    public boolean cancelled = false;
    /**
     * Set when receive hands out a message. The caller clears it once the message is handled.
     */
    public boolean messageFlag = false;

    public BluetoothSession(String uuid, GameMidlet app) {
        this.uuid = uuid;
        this.app = app;
    }

    /**
     * Returns false when the Bluetooth stack cannot be opened.
     */
    public boolean open() {
        try {
            localName = LocalDevice.getLocalDevice().getFriendlyName();
            ready = true;
            return true;
        } catch (Exception e) {
            ready = false;
            return false;
        }
    }

    public void close() {
        if (discovery != null) {
            discovery.cancel(true);
        }
        disconnect();
        ready = false;
    }

    /**
     * Drops the link and the host's service, and forgets unread messages.
     */
    public synchronized void disconnect() {
        // This is synchronized with link and send, so a send never writes to streams while they
        // are being closed.
        serverOpen = false;
        connected = false;
        active = false;
        messageFlag = false;
        inbox.removeAllElements();
        try {
            if (output != null) {
                output.close();
            }
            if (input != null) {
                input.close();
            }
            if (socket != null) {
                socket.close();
            }
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
        }
        output = null;
        input = null;
        socket = null;
        server = null;
    }

    /**
     * Registers the service and waits for a client on a worker thread. serverOpen tells whether
     * the service could be registered.
     */
    public void startServer() {
        try {
            LocalDevice local = LocalDevice.getLocalDevice();
            local.setDiscoverable(DiscoveryAgent.GIAC);
            localName = local.getFriendlyName();
            ready = true;
            // The client searches for this same uuid in its long form.
            server = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + uuid + ";name=Gomoku");
            serverOpen = true;
        } catch (Exception e) {
            serverOpen = false;
            return;
        }
        // The accept thread keeps its own notifier, because disconnect sets server to null.
        final StreamConnectionNotifier notifier = server;
        new Thread() {
            public void run() {
                try {
                    // Only one client is accepted. The service stays open until disconnect.
                    link((StreamConnection) notifier.acceptAndOpen());
                } catch (IOException e) {
                    // the service was closed before a client came
                }
            }
        }.start();
    }

    /**
     * Prepares a new search. The device itself is made ready by the search.
     */
    public void startClient() {
        cancelled = false;
        // The screen waits on ready, which the search sets once the device answers.
        ready = false;
        discovery = new HostDiscovery(this);
    }

    /**
     * Takes over an opened connection, starts reading from it and sends this side's name and face.
     */
    synchronized void link(StreamConnection connection) throws IOException {
        socket = connection;
        input = connection.openDataInputStream();
        output = connection.openDataOutputStream();
        // Messages from an earlier link are not handed out on this one.
        inbox.removeAllElements();
        active = true;
        connected = true;
        // socket and input are set before the reader starts, because run copies them when it
        // begins.
        new Thread(this).start();
        send(app.joinMessage("0", localName, app.heroIndex));
    }

    /**
     * Reads messages until the link drops.
     */
    public void run() {
        // A reader from a dropped link can end after a new link is up. Its copies let it change
        // the flags only while its own link is still current.
        StreamConnection connection = socket;
        DataInputStream in = input;
        try {
            while (true) {
                inbox.addElement(in.readUTF());
            }
        } catch (Exception e) {
            if (connection == socket) {
                active = false;
                connected = false;
            }
        }
    }

    /**
     * Returns false when there is no link or the message could not be written.
     */
    public synchronized boolean send(String message) {
        if (output == null) {
            return false;
        }
        try {
            // writeUTF writes a two-byte length first. A message above 65535 encoded bytes throws,
            // which returns false here.
            output.writeUTF(message);
            output.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Hands out the oldest unread message, one per call so that none is skipped, or null when
     * there is none.
     */
    public String[] receive() {
        synchronized (inbox) {
            if (inbox.isEmpty()) {
                return null;
            }
            String message = (String) inbox.elementAt(0);
            inbox.removeElementAt(0);
            // messageFlag is not cleared here. The caller clears it.
            messageFlag = true;
            // The array always holds one message.
            return new String[]{message};
        }
    }

    public boolean hasMessage() {
        return messageFlag;
    }
}
