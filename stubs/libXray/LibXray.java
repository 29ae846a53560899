/*
 * Stand-in for the libXray tunnel core (not served): awgPing and awgProbe measure a real UDP round
 * trip in ms, or give -1. The probe datagram is a small DNS query. The system property
 * libxray.ping (host:port) points awgPing's target at this machine in runs; without it the target
 * is dst on port 53.
 */
package libXray;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class LibXray {

    private static final byte[] QUERY = {0x4e, 0x58, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1};

    /** A round trip to dst through the tunnel with this handle; src is the tunnel's address. */
    public static int awgPing(int handle, String src, String dst, int timeout) {
        if (handle == 0 || src == null) return -1;
        return exchange(System.getProperty("libxray.ping", dst + ":53"), timeout);
    }

    /** A round trip to the endpoint= of a uapi config. */
    public static int awgProbe(String uapi, int timeout) {
        for (String line : uapi.split("\n")) {
            if (line.startsWith("endpoint=")) return exchange(line.substring(9), timeout);
        }
        return -1;
    }

    private static int exchange(String endpoint, int timeout) {
        int colon = endpoint.lastIndexOf(':');
        if (colon < 0) return -1;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeout);
            InetAddress host = InetAddress.getByName(endpoint.substring(0, colon).replace("[", "").replace("]", ""));
            long start = System.nanoTime();
            socket.send(new DatagramPacket(QUERY, QUERY.length, host, Integer.parseInt(endpoint.substring(colon + 1))));
            socket.receive(new DatagramPacket(new byte[1500], 1500));
            return (int) ((System.nanoTime() - start) / 1_000_000);
        } catch (Exception e) {
            return -1;
        }
    }
}
