// Stand-in for the outside number-portability lookup service that NPL queries: it is not that service.
// It answers NPL's GET (user, pass, msisdn) from accounts.csv (user,password) and networks.csv
// (number prefix,network code) beside it. Run from the project's root: java stubs/LookupService.java [port]
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class LookupService {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Map<String, String> accounts = read("stubs/accounts.csv");
		Map<String, String> networks = read("stubs/networks.csv");
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/npl", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String user = query.getOrDefault("user", "");
			String msisdn = query.getOrDefault("msisdn", "");
			String reply;
			if (!accounts.containsKey(user)) {
				reply = "FAIL Authentication failure";
			} else if (!accounts.get(user).equals(query.get("pass"))) {
				reply = "FAIL Invalid password";
			} else {
				// The longest prefix wins, so a ported number listed whole beats its range.
				String code = null;
				for (int i = msisdn.length(); i > 0 && code == null; i--) {
					code = networks.get(msisdn.substring(0, i));
				}
				reply = code == null ? "FAIL Unknown number" : "QUERYOK\n" + msisdn + " " + code;
			}
			byte[] body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Lookup stand-in listening on http://localhost:" + port + "/npl");
	}

	private static Map<String, String> read(String file) throws Exception {
		Map<String, String> map = new HashMap<>();
		for (String row : Files.readAllLines(Path.of(file))) {
			String[] pair = row.split(",", 2);
			if (pair.length == 2) {
				map.put(pair[0].trim(), pair[1].trim());
			}
		}
		return map;
	}
}
