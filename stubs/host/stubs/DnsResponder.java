/*
 * Stand-in for the DNS of the vendor's domain: a UDP responder on a loopback address, port 53,
 * answering the CNAME records it was given (dnsjava messages) and NXDOMAIN for any other name.
 * It takes the first free address from 127.0.0.2 on. The app finds it through the active
 * network's DNS servers.
 */
package stubs;

import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DnsResponder implements AutoCloseable {

    private final DatagramSocket mSocket;
    private final Map<Name, Name> mCnames = new ConcurrentHashMap<>();

    public DnsResponder() throws Exception {
        DatagramSocket socket = null;
        for (int host = 2; socket == null; host++) {
            try {
                socket = new DatagramSocket(
                        new InetSocketAddress(InetAddress.getByName("127.0.0." + host), 53));
            } catch (java.net.BindException e) {
                if (host == 20) {
                    throw e;
                }
            }
        }
        mSocket = socket;
        Thread thread = new Thread(this::serve, "dns-responder");
        thread.setDaemon(true);
        thread.start();
    }

    public InetAddress address() {
        return mSocket.getLocalAddress();
    }

    public void cname(String name, String target) throws Exception {
        mCnames.put(Name.fromString(name, Name.root), Name.fromString(target, Name.root));
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!mSocket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                mSocket.receive(packet);
                Message query = new Message(java.util.Arrays.copyOf(buffer, packet.getLength()));
                Record question = query.getQuestion();
                Message answer = new Message(query.getHeader().getID());
                answer.getHeader().setFlag(Flags.QR);
                answer.getHeader().setFlag(Flags.AA);
                answer.addRecord(question, Section.QUESTION);
                // Only the question's name is matched, so a mapped name gets the same CNAME
                // whatever record type was asked, with a fixed 60-second TTL and no records for
                // the target.
                Name target = mCnames.get(question.getName());
                if (target == null) {
                    answer.getHeader().setRcode(Rcode.NXDOMAIN);
                } else {
                    answer.addRecord(new CNAMERecord(question.getName(), DClass.IN, 60, target),
                            Section.ANSWER);
                }
                byte[] wire = answer.toWire();
                mSocket.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
            } catch (Exception e) {
                if (!mSocket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void close() {
        mSocket.close();
    }
}
