/*
 * Stand-in for the servers Evlera talks to and that can't be had here: Evlera's compare server
 * (POST http://compare.example/mobile/callback) and VK's API (POST https://api.vk.com/method/wall.get and
 * wall.getById) with the photos its posts name (http://photos.example/...). It is not the real servers:
 * a small HTTP proxy on one loopback port that answers those requests itself, the counts from the data
 * table stubs/counts.csv and a wall of 26 posts built below. It answers CONNECT api.vk.com:443 and speaks
 * TLS as api.vk.com with a key that it makes on its first start (stubs/api.vk.com.p12, not committed).
 * The app's JVM is pointed at it with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>, the same for
 * https, and -Djavax.net.ssl.trustStore=stubs/api.vk.com.p12 -Djavax.net.ssl.trustStorePassword=evlera.
 *
 * Run from the project's root: java stubs/StandIn.java [port]   (port 18089 when none is given)
 */

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Loads per-term counts from stubs/counts.csv, builds a wall of 26 posts and two single-colour
 * PNGs, and makes or loads a TLS key. It then accepts loopback connections, one thread each. serve
 * reads one request, unwraps a CONNECT into TLS and a second request, and sends it by target to
 * compare, vk or the photo answer. compare ranks terms by the sum of their four counts, and vk
 * answers wall.get and wall.getById from the same WALL list.
 */
public class StandIn {
    static final String[] COUNT_NAMES = {"stackoverflow", "github", "odeskJobs", "odeskUsers"};
    static final Map<String, long[]> COUNTS = new HashMap<>();
    static final int OWNER_ID = -86609551;
    static final String KEYSTORE = "stubs/api.vk.com.p12", PASSWORD = "evlera";
    static final List<String> WALL = new ArrayList<>();
    static SSLContext tls;
    /** The first and the second photo of a post, each of one colour, so that flipping between them shows. */
    static final byte[][] PHOTOS = new byte[2][];

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;

        try (BufferedReader table = Files.newBufferedReader(Paths.get("stubs/counts.csv"))) {
            table.readLine(); // header
            for (String line; (line = table.readLine()) != null; ) {
                String[] cells = line.split(",");
                long[] counts = new long[COUNT_NAMES.length];
                for (int i = 0; i < counts.length; i++) {
                    counts[i] = Long.parseLong(cells[i + 1].trim());
                }
                COUNTS.put(cells[0].trim().toLowerCase(Locale.ROOT), counts);
            }
        }

        // the wall, newest first: post 26 is the pinned one, post 20 has no text, every third has two photos
        for (int id = 26; id >= 1; id--) {
            StringBuilder photos = new StringBuilder();
            for (int n = 1; n <= (id % 3 == 0 ? 2 : 1); n++) {
                StringBuilder sizes = new StringBuilder();
                for (int size : (id % 2 == 0 ? new int[] {75, 130, 604, 807} : new int[] {75, 130, 604})) {
                    sizes.append(",\"photo_").append(size).append("\":\"http://photos.example/").append(id).append('_').append(n)
                            .append('_').append(size).append(".png\"");
                }
                photos.append(n > 1 ? "," : "").append("{\"type\":\"photo\",\"photo\":{\"id\":").append(id * 10 + n).append(sizes).append("}}");
            }
            String text = id == 20 ? "" : "Post " + id + "\n\nNews number " + id + " from the Evlera community. More about it.";
            WALL.add("{\"id\":" + id + ",\"owner_id\":" + OWNER_ID + ",\"date\":" + (1500000000 + id * 86400) + ",\"text\":" + quote(text)
                    + ",\"comments\":{\"count\":" + id % 4 + "},\"likes\":{\"count\":" + id * 3 + "},\"reposts\":{\"count\":" + id % 5
                    + "},\"attachments\":[" + photos + "]}");
        }

        int[] colours = {0x3F7FBF, 0xE0A030};
        for (int n = 0; n < PHOTOS.length; n++) {
            BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
            int[] pixels = new int[8 * 6];
            Arrays.fill(pixels, colours[n]);
            image.setRGB(0, 0, 8, 6, pixels, 0, 8);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            PHOTOS[n] = png.toByteArray();
        }

        if (!new File(KEYSTORE).exists()) {
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            int made = new ProcessBuilder(keytool, "-genkeypair", "-alias", "api.vk.com", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=api.vk.com", "-ext", "SAN=dns:api.vk.com", "-storetype", "PKCS12", "-keystore", KEYSTORE,
                    "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start().waitFor();
            if (made != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("stand-in listening on " + server.getLocalSocketAddress());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try (Socket s = socket) {
            Request request = Request.read(s.getInputStream());
            if (request == null) {
                return;
            }
            OutputStream out = s.getOutputStream();
            String target = request.target;
            if (request.method.equals("CONNECT")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                // TLS here uses the self-signed key made on first start, so a client accepts it as
                // api.vk.com only when given that keystore as its trust store.
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(s, null, s.getPort(), false);
                secure.setUseClientMode(false);
                String host = target.replaceFirst(":443$", "");
                request = Request.read(secure.getInputStream());
                if (request == null) {
                    return;
                }
                target = "https://" + host + request.target;
                out = secure.getOutputStream();
            }
            if (request.method.equals("POST") && target.equals("http://compare.example/mobile/callback")) {
                compare(request, out);
            } else if (target.startsWith("https://api.vk.com/method/")) {
                vk(target.substring("https://api.vk.com/method/".length()), request, out);
            } else if (request.method.equals("GET") && target.startsWith("http://photos.example/") && target.endsWith(".png")) {
                // Every photo URL, whatever size its name gives, gets one of the two 8×6 images:
                // the second for a post's second photo, the first otherwise.
                respond(out, 200, "image/png", PHOTOS[target.matches(".*/\\d+_2_\\d+\\.png") ? 1 : 0]);
            } else {
                respond(out, 404, "text/plain", "no such page on the stand-in: " + request.target);
            }
        } catch (IOException e) {
            System.err.println("stand-in: " + e);
        }
    }

    /** Counts of every term sent, the winner with the largest sum of them, the looser with the least. */
    static void compare(Request request, OutputStream out) throws IOException {
        List<String> terms = request.form().getOrDefault("values[]", new ArrayList<>());
        if (terms.isEmpty() || terms.size() > 5) {
            respond(out, 400, "text/plain", "send 1 to 5 values[]");
            return;
        }
        String winner = terms.get(0), looser = terms.get(0);
        StringBuilder total = new StringBuilder();
        for (String term : terms) {
            if (sum(term) > sum(winner)) {
                winner = term;
            }
            if (sum(term) < sum(looser)) {
                looser = term;
            }
            total.append(total.length() > 0 ? "," : "").append(result(term));
        }
        respond(out, 200, "application/json",
                "{\"winner\":" + result(winner) + ",\"looser\":" + result(looser) + ",\"total\":[" + total + "]}");
    }

    /** VK's wall.get (a slice of the wall from offset) and wall.getById (the posts it holds of those asked). */
    static void vk(String method, Request request, OutputStream out) throws IOException {
        String name = method.split("\\?")[0];
        Map<String, List<String>> params = Request.form(method.contains("?") ? method.substring(method.indexOf('?') + 1) : "");
        params.putAll(request.form());
        List<String> posts = new ArrayList<>();
        if (name.equals("wall.get")) {
            // Any owner_id but OWNER_ID gets count 0 and no items, unlike VK, which returns that
            // owner's own wall.
            boolean ours = param(params, "owner_id", "0").equals(String.valueOf(OWNER_ID));
            int offset = Integer.parseInt(param(params, "offset", "0")), count = Integer.parseInt(param(params, "count", "20"));
            for (int i = offset; ours && i < Math.min(WALL.size(), offset + count); i++) {
                posts.add(WALL.get(i));
            }
            respond(out, 200, "application/json", "{\"response\":{\"count\":" + (ours ? WALL.size() : 0)
                    + ",\"items\":[" + String.join(",", posts) + "]}}");
        } else if (name.equals("wall.getById")) {
            for (String post : param(params, "posts", "").split(",")) {
                String[] ids = post.trim().split("_");
                int id = ids.length == 2 && ids[0].equals(String.valueOf(OWNER_ID)) ? Integer.parseInt(ids[1]) : 0;
                if (id >= 1 && id <= WALL.size()) {
                    posts.add(WALL.get(WALL.size() - id));
                }
            }
            respond(out, 200, "application/json", "{\"response\":[" + String.join(",", posts) + "]}");
        } else {
            respond(out, 200, "application/json", "{\"error\":{\"error_code\":3,\"error_msg\":\"Unknown method passed\"}}");
        }
    }

    static String param(Map<String, List<String>> params, String name, String otherwise) {
        return params.containsKey(name) ? params.get(name).get(0) : otherwise;
    }

    static long[] counts(String term) {
        return COUNTS.getOrDefault(term.toLowerCase(Locale.ROOT), new long[COUNT_NAMES.length]);
    }

    static long sum(String term) {
        long sum = 0;
        for (long count : counts(term)) {
            sum += count;
        }
        return sum;
    }

    static String result(String term) {
        StringBuilder data = new StringBuilder();
        long[] counts = counts(term);
        for (int i = 0; i < counts.length; i++) {
            data.append(i > 0 ? "," : "").append(quote(COUNT_NAMES[i])).append(':').append(counts[i]);
        }
        return "{\"value\":" + quote(term) + ",\"data\":{" + data + "}}";
    }

    static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < ' ') {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    static void respond(OutputStream out, int status, String type, String body) throws IOException {
        respond(out, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void respond(OutputStream out, int status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** One HTTP request: its line, headers and the body that Content-Length gives. */
    static class Request {
        String method, target;
        Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];

        static Request read(InputStream in) throws IOException {
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return null;
            }
            Request request = new Request();
            String[] parts = line.split(" ");
            request.method = parts[0];
            request.target = parts[1];
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                request.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            // A body sent with chunked transfer coding is read as empty here, where an HTTP/1.1
            // server must decode it.
            String length = request.headers.get("content-length");
            if (length != null) {
                request.body = in.readNBytes(Integer.parseInt(length));
            }
            return request;
        }

        static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != '\n'; ) {
                if (b == -1) {
                    return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
                }
                if (b != '\r') {
                    line.write(b);
                }
            }
            return line.toString(StandardCharsets.ISO_8859_1);
        }

        /** The form-encoded body's fields, each with all its values in the order sent. */
        Map<String, List<String>> form() {
            return form(new String(body, StandardCharsets.UTF_8));
        }

        static Map<String, List<String>> form(String encoded) {
            Map<String, List<String>> fields = new LinkedHashMap<>();
            for (String pair : encoded.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                String[] kv = pair.split("=", 2);
                fields.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            return fields;
        }
    }
}
