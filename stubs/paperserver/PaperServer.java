/*
 * Stand-in for the paper's servers, the LBS (paper lists, server addresses, publishing times,
 * versions), the AS (licence checks) and the CS (content files), which can't be had here. One
 * HTTP server on a loopback address serves all three from a data folder:
 *   server.properties  group.<group>=<papername;title;logo1,logo2;flag>^...  (a group's papers)
 *                      time.<papername>=HHMM                                 (publishing time)
 *                      version.<system>=<newest version>
 *   any other file     served under its own path (logos, AF*.NVF, BF*.php, pictures, ad_*.jpg)
 *   posts.log          where the interactive forms' posts are kept
 * Licence checks always refuse. Start: java -cp target/classes paperserver.PaperServer [folder] [port]
 */
package paperserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tortador.Encrypt;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PaperServer {
    private static final String REFUSAL = "ACCE 0:This serial number is not licensed";
    private static final int[] ENCRYPT_ORDER = { 9, 7, 5, 3, 1, 2, 4, 6, 8, 0, 13, 12, 15, 11, 10, 14 };

    private final Path mDataDir;
    private final HttpServer mServer;

    public PaperServer(Path dataDir, String host, int port) throws IOException {
        mDataDir = dataDir.toAbsolutePath().normalize();
        mServer = HttpServer.create(new InetSocketAddress(host, port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** host:port, as the app's server settings take it. */
    public String getAddress() {
        return getHost() + ":" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PaperServer server = new PaperServer(Paths.get(args.length > 0 ? args[0] : "data"), "127.0.0.1",
                args.length > 1 ? Integer.parseInt(args[1]) : 80);
        System.out.println("Serving " + server.mDataDir + " on " + server.getAddress());
    }

    private String getHost() {
        return mServer.getAddress().getAddress().getHostAddress();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            String text;
            if ("POST".equals(exchange.getRequestMethod())) {
                text = keepPost(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else if (path.equals("/iplist/iplist.php")) {
                text = query.containsKey("crs") ? addresses(query.get("crs")) : "OK";
            } else if (path.equals("/epaperlist/epaperlist.php")) {
                text = reply(query, setting("group." + query.get("p1")));
            } else if (path.equals("/epaperlist/autoupdate.php")) {
                text = reply(query, setting("time." + query.get("p1")));
            } else if (path.equals("/epaperlist/ver.php")) {
                text = reply(query, versionMessage(query.get("p2"), query.get("p3")));
            } else if (path.equals("/as/ashttp.php") || path.equals("/epaperlist/myepaper.php")) {
                text = REFUSAL;
            } else if (path.equals("/as/downpath.php")) {
                text = "0";
            } else {
                Path file = mDataDir.resolve(path.substring(1)).normalize();
                boolean found = file.startsWith(mDataDir) && Files.isRegularFile(file);
                send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0]);
                return;
            }
            send(exchange, 200, text.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException ex) {
            send(exchange, 500, String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** rcrs:MD5 of the plain random number, then the LBS (0:), CS (3:) and AS (4:): this server. */
    private String addresses(String crs) {
        String plain = decrypt(crs);
        String address = encryptIP(getHost(), plain);
        return "rcrs:" + Encrypt.MD5(plain) + ";0:" + address + ";3:" + address + ";4:" + address;
    }

    /** A first field of five characters and the MD5 of the request's plain rcs, then the answer. */
    private static String reply(Map<String, String> query, String answer) {
        return "00000" + Encrypt.MD5(decrypt(query.get("rcs"))) + (answer == null ? "" : "^" + answer);
    }

    private String versionMessage(String system, String version) {
        String newest = setting("version." + system);
        if (newest == null) {
            return null;
        }
        return newest.equals(version) ? "Version " + version + " is the newest"
                : "Version " + newest + " is out, this is " + version;
    }

    private String setting(String key) {
        Properties properties = new Properties();
        Path file = mDataDir.resolve("server.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return properties.getProperty(key);
    }

    /** Keeps what a form sent in posts.log and answers with the answers it carried. */
    private String keepPost(String path, String content) throws IOException {
        Files.write(mDataDir.resolve("posts.log"), (path + " " + content + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "Received: " + parseForm(content).get("s");
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<String, String>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    /** Undoes Encrypt.encrypt: the order first, then each digit's shift. */
    static String decrypt(String word) {
        char[] a = new char[16];
        for (int i = 0; i < 16; i++) {
            a[ENCRYPT_ORDER[i]] = word.charAt(i);
        }
        int[][] shifts = { { 9, -6 }, { 12, -7 }, { 11, -2 }, { 4, 9 }, { 10, 1 } };
        for (int[] shift : shifts) {
            a[shift[0]] = (char) ('0' + Math.floorMod(a[shift[0]] - '0' + shift[1], 10));
        }
        return new String(a);
    }

    /** The twelve digits that Encrypt.decryptIP(word, sn) turns back into ip. */
    static String encryptIP(String ip, String sn) {
        String[] parts = ip.split("\\.");
        int[][] keys = { { 8, 11, 1 }, { 12, 15, -1 }, { 10, 13, -1 }, { 5, 8, -1 } };
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            int key = Integer.parseInt(sn.substring(keys[i][0], keys[i][1]));
            sb.append(String.format("%03d", Math.floorMod(Integer.parseInt(parts[i]) + keys[i][2] * key, 1000)));
        }
        return sb.toString();
    }
}
