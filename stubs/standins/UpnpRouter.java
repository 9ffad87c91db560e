// Stand-in for a UPnP Internet gateway device, a router: answers SSDP discovery (M-SEARCH on
// 239.255.255.250:1900) with the address of its description, serves a description with a
// WANIPConnection service, and answers that service's SOAP actions GetStatusInfo,
// GetExternalIPAddress, AddPortMapping and DeletePortMapping, keeping and printing the mappings.
// It forwards nothing.
// Run: java -cp ... standins.UpnpRouter <listen address> <external address>
package standins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UpnpRouter {

	static final String DEVICE = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
	static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";

	public static void main(String[] args) throws Exception {
		final InetAddress address = InetAddress.getByName(args[0]);
		final String external = args[1];
		final Map<String, String> mappings = new TreeMap<String, String>();
		HttpServer http = HttpServer.create(new InetSocketAddress(address, 0), 0);
		http.createContext("/description.xml", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// A real gateway nests WANIPConnection inside embedded WANDevice and
				// WANConnectionDevice entries and gives each service a serviceId, SCPDURL and
				// eventSubURL, but here both services sit on the root device and share one control
				// URL.
				reply(exchange, 200, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
						+ "<deviceType>" + DEVICE + "</deviceType><friendlyName>UPnP router stand-in</friendlyName><serviceList>"
						+ "<service><serviceType>urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1</serviceType><controlURL>/control</controlURL></service>"
						+ "<service><serviceType>" + SERVICE + "</serviceType><controlURL>/control</controlURL></service>"
						+ "</serviceList></device></root>");
			}
		});
		http.createContext("/control", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String action = exchange.getRequestHeaders().getFirst("SOAPAction").replaceAll(".*#|\"", "");
				String body = read(exchange.getRequestBody());
				String key = arg(body, "NewProtocol") + " " + arg(body, "NewExternalPort");
				String result = "";
				int status = 200;
				synchronized (mappings) {
					if (action.equals("GetStatusInfo")) {
						// A real gateway's GetStatusInfo also returns NewLastConnectionError and
						// NewUptime.
						result = "<NewConnectionStatus>Connected</NewConnectionStatus>";
					} else if (action.equals("GetExternalIPAddress")) {
						result = "<NewExternalIPAddress>" + external + "</NewExternalIPAddress>";
					} else if (action.equals("AddPortMapping")) {
						// The lease duration is ignored, so a mapping stays until it is deleted,
						// whereas a real gateway drops it when the lease runs out.
						mappings.put(key, arg(body, "NewInternalClient") + ":" + arg(body, "NewInternalPort"));
					} else if (action.equals("DeletePortMapping") && mappings.remove(key) != null) {
					} else {
						status = 500;
					}
					System.out.println(action + " " + key + ", mappings: " + mappings);
				}
				reply(exchange, status, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
						+ (status == 200 ? "<u:" + action + "Response xmlns:u=\"" + SERVICE + "\">" + result + "</u:" + action + "Response>"
								: "<s:Fault><detail><UPnPError><errorCode>714</errorCode></UPnPError></detail></s:Fault>")
						+ "</s:Body></s:Envelope>");
			}
		});
		http.start();
		String location = "http://" + address.getHostAddress() + ":" + http.getAddress().getPort() + "/description.xml";
		MulticastSocket ssdp = new MulticastSocket(1900);
		ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByInetAddress(address));
		System.out.println("UPnP router on " + location + ", external address " + external);
		while (true) {
			DatagramPacket packet = new DatagramPacket(new byte[1536], 1536);
			ssdp.receive(packet);
			String search = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
			Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(search);
			// Real devices also answer ssdp:all and upnp:rootdevice searches, and their replies
			// carry the CACHE-CONTROL, EXT, SERVER and USN headers that this one leaves out.
			if (search.startsWith("M-SEARCH") && st.find() && (st.group(1).equals(DEVICE) || st.group(1).equals(SERVICE))) {
				byte[] answer = ("HTTP/1.1 200 OK\r\nST: " + st.group(1) + "\r\nLOCATION: " + location + "\r\n\r\n").getBytes("UTF-8");
				ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
			}
		}
	}

	static String arg(String body, String name) {
		Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
		return matcher.find() ? matcher.group(1) : "";
	}

	static String read(InputStream is) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = is.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		return bytes.toString("UTF-8");
	}

	static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
