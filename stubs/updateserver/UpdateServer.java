/*
 * Stand-in for the app's update server, which is not available: a small HTTP server on this
 * machine that knows one version code, the newest, and tells an asking app whether it is newer
 * than the app's own.
 *
 *   java -cp target/classes updateserver.UpdateServer <newest version code> [port, 18080]
 *
 * GET /version?package=P&versionCode=N answers {"package":"P","versionCode":NEWEST,"update":B}
 * with B true when NEWEST > N.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class UpdateServer {

    public static HttpServer start(int port, final int newestVersion) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/version", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String packageName = "";
                int versionCode = 0;
                String query = exchange.getRequestURI().getQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    String[] parts = pair.split("=", 2);
                    if (parts[0].equals("package") && parts.length > 1) {
                        packageName = parts[1];
                    } else if (parts[0].equals("versionCode") && parts.length > 1) {
                        versionCode = Integer.parseInt(parts[1]);
                    }
                }
                byte[] reply = ("{\"package\":\"" + packageName + "\",\"versionCode\":" + newestVersion
                        + ",\"update\":" + (newestVersion > versionCode) + "}").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream body = exchange.getResponseBody();
                body.write(reply);
                body.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
        start(port, Integer.parseInt(args[0]));
        System.out.println("Update server on 127.0.0.1:" + port + ", newest version code " + args[0]);
    }
}
