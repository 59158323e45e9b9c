import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * A client's search for hosts: an inquiry for devices, then a search of each device for the
 * game's service. The devices that offer it are the hosts.
 */
public class HostDiscovery implements DiscoveryListener {
    private BluetoothSession session;
    private DiscoveryAgent agent = null;
    private Vector devices = new Vector();
    private Vector hostUrls = new Vector();
    private Vector foundNames = new Vector();
    private RemoteDevice searchedDevice = null;
    /**
     * Set before each request and cleared by its callback or by cancel. search waits on it between
     * steps.
     */
    private boolean searching = false;
    private boolean stopped = false;
    private int transactionId = -1;
    public String[] hostNames = new String[0];
    public int selectedIndex = 0;
    /**
     * The device or the inquiry did not answer.
     */
    public boolean failed = false;

    public HostDiscovery(BluetoothSession session) {
        this.session = session;
    }

    /**
     * Blocks until the search ends, so it runs on a worker thread. At the end hostNames holds the
     * hosts found and session.connected is set to tell the screen.
     */
    public void search() {
        try {
            LocalDevice local = LocalDevice.getLocalDevice();
            session.localName = local.getFriendlyName();
            agent = local.getDiscoveryAgent();
            session.ready = true;
            // The flag is set before the request starts, so a callback that comes before
            // waitForStep is not lost.
            step();
            agent.startInquiry(DiscoveryAgent.GIAC, this);
            waitForStep();
            if (failed) {
                return;
            }
            // false means the uuid is read as a full 128-bit value.
            UUID[] service = new UUID[]{new UUID(session.uuid, false)};
            // Devices are searched one at a time. stopped ends the loop between two devices.
            for (int i = 0; i < devices.size() && !stopped; i++) {
                searchedDevice = (RemoteDevice) devices.elementAt(i);
                step();
                transactionId = agent.searchServices(null, service, searchedDevice, this);
                waitForStep();
            }
        } catch (Exception e) {
            // On failure hostNames keeps its old value and connected is not set.
            failed = true;
            return;
        }
        // A cancelled search reports no hosts and leaves connected as it is.
        if (!stopped) {
            hostNames = new String[foundNames.size()];
            foundNames.copyInto(hostNames);
            selectedIndex = 0;
            session.connected = true;
        }
    }

    private synchronized void step() {
        searching = true;
    }

    private synchronized void waitForStep() throws InterruptedException {
        while (searching) {
            wait();
        }
    }

    private synchronized void stepDone() {
        searching = false;
        notifyAll();
    }

    public void selectPrevious() {
        if (selectedIndex > 0) {
            selectedIndex--;
        }
    }

    public void selectNext() {
        if (selectedIndex < hostNames.length - 1) {
            selectedIndex++;
        }
    }

    /**
     * Connects to the chosen host on a worker thread. session.connected tells when the link is up.
     */
    public void connectSelected() {
        // hostUrls and hostNames are filled in the same order, so the index picks the same host in
        // both. At least one host must have been found.
        final String url = (String) hostUrls.elementAt(selectedIndex);
        new Thread() {
            public void run() {
                try {
                    session.link((StreamConnection) Connector.open(url));
                } catch (IOException e) {
                    // the host is gone; the screen stays until the player goes back
                }
            }
        }.start();
    }

    /**
     * Cancels the inquiry or service search under way. With all, the search ends there and reports
     * nothing.
     */
    public void cancel(boolean all) {
        // stepDone wakes search even when no callback is coming.
        if (all) {
            stopped = true;
        }
        if (agent != null) {
            agent.cancelInquiry(this);
            // -1 means no service search is under way.
            if (transactionId >= 0) {
                agent.cancelServiceSearch(transactionId);
            }
        }
        stepDone();
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        devices.addElement(device);
    }

    public void inquiryCompleted(int discType) {
        // A completed or cancelled inquiry leaves failed false.
        if (discType == INQUIRY_ERROR) {
            failed = true;
        }
        stepDone();
    }

    public void servicesDiscovered(int transID, ServiceRecord[] records) {
        for (int i = 0; i < records.length; i++) {
            String url = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            // A record with no connection URL is not a host.
            if (url == null) {
                continue;
            }
            String name;
            try {
                name = searchedDevice.getFriendlyName(false);
            } catch (IOException e) {
                // The address stands in when the device's name cannot be read.
                name = searchedDevice.getBluetoothAddress();
            }
            hostUrls.addElement(url);
            foundNames.addElement(name);
        }
    }

    public void serviceSearchCompleted(int transID, int respCode) {
        transactionId = -1;
        stepDone();
    }
}
