// Stand-in for a NAT-PMP router (RFC 6886), a device: answers the external address request and
// grants each port mapping as asked, on UDP port 5351 of the given address; a lifetime of 0
// removes a mapping. It forwards nothing; it only keeps and prints the mappings.
// Run: java -cp ... standins.NatPmpRouter <listen address> <external address>
package standins;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

public class NatPmpRouter {

	public static void main(String[] args) throws Exception {
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(args[0]), 5351));
		byte[] external = InetAddress.getByName(args[1]).getAddress();
		long start = System.currentTimeMillis();
		Map<String, String> mappings = new TreeMap<String, String>();
		System.out.println("NAT-PMP router on " + args[0] + ":5351, external address " + args[1]);
		while (true) {
			DatagramPacket packet = new DatagramPacket(new byte[64], 64);
			socket.receive(packet);
			ByteBuffer request = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
			int opcode = request.get(1);
			int seconds = (int) ((System.currentTimeMillis() - start) / 1000);
			ByteBuffer answer = ByteBuffer.allocate(opcode == 0 ? 12 : 16).put((byte) 0).put((byte) (128 + opcode));
			if (request.get(0) != 0) {
				answer.putShort((short) 1).putInt(seconds);
			} else if (opcode == 0) {
				answer.putShort((short) 0).putInt(seconds).put(external);
			} else if ((opcode == 1 || opcode == 2) && packet.getLength() >= 12) {
				int internalPort = request.getShort(4) & 0xFFFF;
				int externalPort = request.getShort(6) & 0xFFFF;
				int lifetime = request.getInt(8);
				String key = (opcode == 2 ? "TCP " : "UDP ") + packet.getAddress().getHostAddress() + ":" + internalPort;
				if (lifetime == 0) {
					mappings.remove(key);
				} else {
					if (externalPort == 0)
						externalPort = internalPort;
					mappings.put(key, "external port " + externalPort + ", lifetime " + lifetime);
				}
				answer.putShort((short) 0).putInt(seconds).putShort((short) internalPort).putShort((short) (lifetime == 0 ? 0 : externalPort)).putInt(lifetime);
				System.out.println("mappings: " + mappings);
			} else {
				answer.putShort((short) 5).putInt(seconds);
			}
			socket.send(new DatagramPacket(answer.array(), answer.position(), packet.getSocketAddress()));
		}
	}
}
