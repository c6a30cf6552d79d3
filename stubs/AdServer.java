/*
 * Stand-in for the ad server that com.unity3d.player.HouseAd asks for its switch; the real server
 * is a service that is not rebuilt here. JDK only. `java stubs/AdServer.java true` (or false)
 * listens on 127.0.0.1:3001 and answers GET /getAdV2 with
 * {"code":200,"direct_down_app":<the argument>}, and nothing else. stubs/hosts points api.example
 * at this machine for the test JVM.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AdServer
{
	public static void main(String[] args) throws IOException {
		boolean enabled = Boolean.parseBoolean(args[0]);
		byte[] body = ("{\"code\":200,\"direct_down_app\":" + enabled + "}").getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 3001), 0);
		server.createContext("/getAdV2", exchange -> {
			boolean found = "GET".equals(exchange.getRequestMethod())
					&& "/getAdV2".equals(exchange.getRequestURI().getPath());
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (found)
					out.write(body);
			}
		});
		server.start();
		System.out.println("AdServer on 127.0.0.1:3001 serves direct_down_app=" + enabled);
	}
}
