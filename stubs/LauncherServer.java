// Stand-in for the launcher server, which can't be had here: it serves a client folder on 127.0.0.1 only.
// Run: java stubs/LauncherServer.java <client folder> <port>
// GET /rimlauncher/files.php: the folder's files as server paths, joined by ";;" in the form Download reads;
//   the first field is the folder's own server path and the last the number of files (Download skips both).
// GET /rimlauncher/clients/default/<path>: that file's bytes, or 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class LauncherServer {
    static final String SERVER_PATH = "/home/user/domains/launcher.example/public_html/rimlauncher/clients/default";
    static final String FILES = "/rimlauncher/clients/default/";

    public static void main(String[] args) throws IOException {
        Path client = Paths.get(args[0]).toAbsolutePath().normalize();
        int port = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rimlauncher/files.php", exchange -> {
            List<String> fields = new ArrayList<>();
            fields.add(SERVER_PATH);
            try (Stream<Path> files = Files.walk(client)) {
                files.filter(Files::isRegularFile).sorted().forEach(file -> fields.add(
                        SERVER_PATH + "/" + client.relativize(file).toString().replace(File.separatorChar, '/')));
            }
            fields.add(String.valueOf(fields.size() - 1));
            send(exchange, 200, String.join(";;", fields).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext(FILES, exchange -> {
            Path file = client.resolve(exchange.getRequestURI().getPath().substring(FILES.length())).normalize();
            if (file.startsWith(client) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        System.out.println("Launcher server stand-in: http://127.0.0.1:" + port + "/rimlauncher serving " + client);
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
