// Stand-in for the app's backend server: the NTP answer the trusted-time stand-in asks for
// (string time_server_url), given from this machine's clock.
package stubs.server;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

final class NtpResponder implements Runnable {

    private static final int PACKET_SIZE = 48;
    private static final int REFERENCE_LOCL = 0x4C4F434C; // "LOCL": a local clock

    private final DatagramSocket socket;
    private final Thread thread;

    NtpResponder(String host, int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), port));
        thread = new Thread(this, "ntp-stand-in");
        thread.setDaemon(true);
    }

    int getPort() {
        return socket.getLocalPort();
    }

    void start() {
        thread.start();
    }

    void stop() {
        socket.close();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
                socket.receive(in);
                long received = System.currentTimeMillis();
                if (in.getLength() < PACKET_SIZE) {
                    continue;
                }
                NtpV3Impl request = new NtpV3Impl();
                request.setDatagramPacket(in);

                NtpV3Impl reply = new NtpV3Impl();
                reply.setLeapIndicator(NtpV3Packet.LI_NO_WARNING);
                reply.setVersion(request.getVersion() == 0 ? NtpV3Packet.VERSION_3 : request.getVersion());
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setStratum(1);
                reply.setPoll(request.getPoll());
                reply.setPrecision(-20);
                reply.setReferenceId(REFERENCE_LOCL);
                reply.setReferenceTime(TimeStamp.getNtpTime(received));
                reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                reply.setReceiveTimeStamp(TimeStamp.getNtpTime(received));
                reply.setTransmitTime(TimeStamp.getNtpTime(System.currentTimeMillis()));

                DatagramPacket out = reply.getDatagramPacket();
                out.setAddress(in.getAddress());
                out.setPort(in.getPort());
                socket.send(out);
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println("[backend stand-in] NTP: " + e);
                }
            }
        }
    }
}
