// Stand-in for the upstream server, which can't be had here: java stubs/Upstream.java PORT DIR.
// /band/NAME answers the file NAME in DIR; any other path echoes the request.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

public class Upstream {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            byte[] answer;
            if (uri.getPath().startsWith("/band/")) {
                answer = Files.readAllBytes(Path.of(args[1], uri.getPath().substring(6)));
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
                answer = (exchange.getRequestMethod() + " " + uri + " " + body + "\n").getBytes("UTF-8");
            }
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }
}
