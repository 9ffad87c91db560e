// Stand-in for the peer directory, the web server behind .../p2p/peers.php that the clients
// register with. It keeps the online peers in memory and serves the three actions they send:
//   online  records the peer at the address the request comes from and answers that address
//   supers  lists "ip,port,peerId" for each online super peer
//   offline drops the peer
// Run: java -cp ... standins.DirectoryServer [port]   (default 8080)
package standins;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class DirectoryServer implements HttpHandler {

	/** The online peers by id: the parameters of their last online request, and "ip" where it came from. */
	public final Map<String, Map<String, String>> peers = new ConcurrentHashMap<String, Map<String, String>>();

	public static DirectoryServer start(int port) throws IOException {
		DirectoryServer directory = new DirectoryServer();
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/p2p/peers.php", directory);
		server.start();
		return directory;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Directory listening on port " + (args.length > 0 ? args[0] : "8080"));
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String param : (query == null ? "" : query).split("&")) {
			String[] pair = param.split("=", 2);
			params.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
		}
		String action = params.get("action");
		String peerId = params.get("peer_id");
		String answer;
		if ("online".equals(action)) {
			String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
			params.put("ip", ip);
			peers.put(peerId, params);
			System.out.println("online " + params);
			answer = ip + "\n";
		} else if ("supers".equals(action)) {
			StringBuilder lines = new StringBuilder();
			for (Map<String, String> peer : peers.values())
				if (peer.get("ip").equals(peer.get("external_ip")) || peer.get("ip").equals(peer.get("local_ip")))
					lines.append(peer.get("ip")).append(',').append(peer.get("p2p_port")).append(',').append(peer.get("peer_id")).append('\n');
			answer = lines.toString();
		} else if ("offline".equals(action)) {
			peers.remove(peerId);
			System.out.println("offline " + peerId);
			answer = "Peer " + peerId + " is offline.\n";
		} else {
			answer = "unknown action\n";
		}
		byte[] bytes = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(action == null ? 400 : 200, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
