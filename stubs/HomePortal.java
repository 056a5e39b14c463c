// Stand-in for the home portal server (homeportal.example), which can't be reached here.
// Run: java stubs/HomePortal.java 8080 ; it listens on localhost only, and the browser reaches it
// through the JVM's http proxy settings (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=8080).
// GET /tz/index.php?mid=... for the host homeportal.example answers a page naming that mid; anything else is 404.

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class HomePortal {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (!exchange.getRequestMethod().equals("GET") || host == null
                    || !host.replaceFirst(":80$", "").equals("homeportal.example")
                    || !exchange.getRequestURI().getPath().equals("/tz/index.php")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String query = exchange.getRequestURI().getRawQuery();
            String mid = "";
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("mid=")) {
                    mid = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
                }
            }
            byte[] page = ("<html><head><title>Home portal</title></head><body><h1>Home portal</h1>"
                    + "<p>Machine: " + mid.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        System.out.println("Home portal stand-in on localhost:" + args[0]);
    }
}
