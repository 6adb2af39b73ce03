/*
 * Stand-in: the NTP servers the desktop signer asks for the date printed on PDF stamps (pool.ntp.br and the
 * ntp.example of the user.ntp.local setting), a minimal NTP (RFC 5905) server on UDP 127.0.0.1:123 that answers
 * each client request with this machine's clock.
 */
package stubs.services;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public final class NtpService {

    public static final int PORT = 123;

    /** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
    private static final long EPOCH_OFFSET = 2208988800L;

    private NtpService() {
    }

    public static void start() throws Exception {
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", PORT));
        } catch (BindException e) {
            // "Address already in use": another NTP server of this machine answers; "Permission denied": this user
            // may not bind a port below 1024.
            System.err.println("NTP: UDP port " + PORT + " not served by this stand-in: " + e.getMessage());
            return;
        }
        Thread thread = new Thread(() -> serve(socket), "ntp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve(DatagramSocket socket) {
        byte[] buffer = new byte[48];
        while (true) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                if (request.getLength() < 48 || (buffer[0] & 0x7) != 3) {
                    continue; // not a client request
                }
                byte[] answer = answer(buffer, System.currentTimeMillis());
                socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (Exception e) {
                System.err.println("NTP: " + e.getMessage());
            }
        }
    }

    /** A server answer (mode 4, stratum 1, reference "LOCL") to the client request, with the given time. */
    static byte[] answer(byte[] request, long millis) {
        ByteBuffer packet = ByteBuffer.allocate(48);
        int version = (request[0] >> 3) & 0x7;
        packet.put((byte) (version << 3 | 4));
        packet.put((byte) 1);
        packet.put(request[2]);
        packet.put((byte) -20);
        packet.putInt(0).putInt(0);
        packet.put("LOCL".getBytes());
        long now = timestamp(millis);
        packet.putLong(now);
        packet.put(request, 40, 8); // originate = the client's transmit time
        packet.putLong(now);
        packet.putLong(now);
        return packet.array();
    }

    private static long timestamp(long millis) {
        long seconds = millis / 1000 + EPOCH_OFFSET;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        return seconds << 32 | fraction;
    }
}
