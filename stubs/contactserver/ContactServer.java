// Stand-in for the contact server behind ContactUsActivity (its contactus.php can't be had here).
// It keeps each message it receives, one line appended to a file, and answers a JSON array:
// ["no result"] for an empty msg, else ["stored", <count of messages kept>].
// Start: java -cp target/classes contactserver.ContactServer [port] [file]
package contactserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class ContactServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		File file = new File(args.length > 1 ? args[1] : "target/contact-messages.txt");
		HttpServer server = start(port, file);
		System.out.println("contact server on http://127.0.0.1:" + server.getAddress().getPort() + "/ keeping " + file);
	}

	/** Serves on 127.0.0.1 at the port (0: any free one). */
	public static HttpServer start(int port, final File file) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/contactus.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
				String answer;
				String msg = query.get("msg");
				if (msg == null || msg.length() == 0) {
					answer = "[\"no result\"]";
				} else {
					synchronized (ContactServer.class) {
						FileWriter writer = new FileWriter(file, true);
						writer.write("type=" + query.get("type") + " name=" + query.get("name") + " phone="
								+ query.get("phone") + " mail=" + query.get("mail") + " msg=" + msg + "\n");
						writer.close();
						answer = "[\"stored\"," + Files.readAllLines(file.toPath()).size() + "]";
					}
				}
				byte[] body = answer.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
		Map<String, String> values = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}
}
