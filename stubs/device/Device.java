// Stand-in for a serial-screen device on the LAN: answers each UDP "IP_FOUND" on port 9009 with "IP_FOUND_ACK;<description>" from <ip>.
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class Device {
	public static void main(String[] args) throws Exception {
		DatagramSocket out = new DatagramSocket(new InetSocketAddress(args[0], 0));
		DatagramSocket in = new DatagramSocket(null);
		in.setReuseAddress(true);
		in.bind(new InetSocketAddress(9009));
		byte[] buf = new byte[1024];
		byte[] ack = ("IP_FOUND_ACK;" + args[1]).getBytes();
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			in.receive(p);
			if (new String(buf, 0, p.getLength()).equals("IP_FOUND")) {
				out.send(new DatagramPacket(ack, ack.length, p.getSocketAddress()));
			}
		}
	}
}
