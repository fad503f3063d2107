/*
 * Stand-in for the servers Evlera talks to and that can't be had here: Evlera's compare server
 * (POST http://compare.example/mobile/callback). It is not the real server: a small HTTP proxy on one
 * loopback port that answers those requests itself, from the data table stubs/counts.csv.
 * The app's JVM is pointed at it with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>.
 *
 * Run from the project's root: java stubs/StandIn.java [port]   (port 18089 when none is given)
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StandIn {
    static final String[] COUNT_NAMES = {"stackoverflow", "github", "odeskJobs", "odeskUsers"};
    static final Map<String, long[]> COUNTS = new HashMap<>();

    public static void main(String[] args) throws IOException {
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
            if (request.method.equals("POST") && request.target.equals("http://compare.example/mobile/callback")) {
                compare(request, out);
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
            Map<String, List<String>> fields = new LinkedHashMap<>();
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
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
