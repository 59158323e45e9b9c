/**
 * The second phone of BluetoothLinkTest, started in a process of its own: it searches for a
 * host, connects, sends every message but the host's name back, and closes the link on "800".
 */
public class PeerPhone {
    public static void main(String[] args) {
        GameMidlet game = Phone.start();
        BluetoothSession client = new BluetoothSession(args[0], game);
        client.startClient();
        client.discovery.search();
        System.out.println("found " + String.join(",", client.discovery.hostNames));
        // The search sets connected to report its end. It is cleared so that the wait below sees
        // only the link.
        client.connected = false;
        client.discovery.connectSelected();
        Phone.waitFor(() -> client.connected);
        while (client.active) {
            String[] message = client.receive();
            if (message == null) {
                Phone.pause(10);
            } else if (message[0].startsWith("800;")) {
                client.close();
            } else if (!message[0].startsWith("0;")) {
                client.send(message[0]);
            }
        }
        // Ends the process even while Bluetooth threads are still running.
        System.exit(0);
    }
}
