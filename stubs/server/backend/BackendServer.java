// Stand-in for the app's backend (and the OSS object store its uploads go to), for local runs
// and tests only: it serves 127.0.0.1 and keeps everything in memory. Not part of the app.
package backend;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;

/**
 * A small HTTP/1.1 server. It speaks HTTP itself over a ServerSocket instead of using
 * com.sun.net.httpserver, so that response header names go out as the backend writes them
 * ("Location", "X-Total-Count"); that server rewrites them ("X-Total-Count" becomes "X-total-count").
 */
public final class BackendServer {

    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-conn");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private volatile Backend backend;
    private volatile boolean running = true;

    private BackendServer(int port, Path seed) throws IOException {
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        try {
            backend = new Backend(baseUrl(), seed);
        } catch (RuntimeException e) {
            socket.close();
            throw e;
        }
        Thread accept = new Thread(this::acceptLoop, "backend-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. The seed is found as described in Backend.readSeed. */
    public static BackendServer start(int port) {
        return start(port, null);
    }

    public static BackendServer start(int port, Path seed) {
        try {
            return new BackendServer(port, seed);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return socket.getLocalPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The last SMS code sent to recNum (as the app sends it, e.g. "+8613900000001"), as that phone shows it; null when none. */
    public String sms(String recNum) {
        return backend.sms(recNum);
    }

    /** Drops all state and starts again from the seed (null: the default seed), on the same port. */
    public void reset(Path seed) {
        Backend old = backend;
        backend = new Backend(baseUrl(), seed);
        old.close();
    }

    public void stop() {
        running = false;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        pool.shutdownNow();
        backend.close();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = args.length > 1 ? Paths.get(args[1]) : null;
        BackendServer server = start(port, seed);
        System.out.println("backend listening on " + server.baseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = socket.accept();
                open.add(s);
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                if (!running) { return; }
            }
        }
    }

    private void serve(Socket s) {
        try (Socket c = s) {
            c.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = new BufferedOutputStream(c.getOutputStream());
            while (running) {
                String line = readLine(in);
                if (line == null) { return; }
                if (line.isEmpty()) { continue; }
                String[] rl = line.split(" ");
                if (rl.length < 3) { return; }
                Map<String, String> headers = new HashMap<>();
                String h;
                while ((h = readLine(in)) != null && !h.isEmpty()) {
                    int i = h.indexOf(':');
                    if (i > 0) { headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim()); }
                }
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                Backend.Req req = new Backend.Req(rl[0].toUpperCase(Locale.ROOT), rl[1], headers, readBody(in, headers));
                Backend.Resp resp;
                try {
                    resp = backend.handle(req);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    resp = Backend.error(500, 500, String.valueOf(e));
                }
                System.out.println("[backend] " + rl[0] + " " + rl[1] + " -> " + resp.status);
                boolean close = "close".equalsIgnoreCase(headers.get("connection")) || "HTTP/1.0".equals(rl[2]);
                write(out, resp, close, "HEAD".equals(req.method));
                if (close) { return; }
            }
        } catch (SocketException ignored) {
            // closed by the peer or by stop()
        } catch (IOException e) {
            if (running) { System.out.println("[backend] connection error: " + e); }
        } finally {
            open.remove(s);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') { break; }
            buf.write(b);
        }
        if (b == -1 && buf.size() == 0) { return null; }
        String s = buf.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) { throw new IOException("truncated chunked body"); }
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi >= 0 ? size.substring(0, semi) : size).trim(), 16);
                if (n == 0) {
                    String t;
                    while ((t = readLine(in)) != null && !t.isEmpty()) {
                        // trailers are ignored
                    }
                    return body.toByteArray();
                }
                body.write(in.readNBytes(n));
                readLine(in);
            }
        }
        String len = headers.get("content-length");
        if (len == null) { return new byte[0]; }
        int n = Integer.parseInt(len.trim());
        byte[] body = in.readNBytes(n);
        if (body.length < n) { throw new IOException("truncated body"); }
        return body;
    }

    private static void write(OutputStream out, Backend.Resp resp, boolean close, boolean head) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(resp.status).append(' ').append(reason(resp.status)).append("\r\n");
        sb.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))).append("\r\n");
        for (Map.Entry<String, String> e : resp.headers.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        sb.append("Content-Length: ").append(resp.body.length).append("\r\n");
        sb.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        if (!head) { out.write(resp.body); }
        out.flush();
    }

    private static String reason(int status) {
        String[] known = {"200 OK", "201 Created", "400 Bad Request", "401 Unauthorized", "403 Forbidden", "404 Not Found",
            "405 Method Not Allowed", "422 Unprocessable Entity"};
        for (String k : known) {
            if (k.startsWith(status + " ")) { return k.substring(4); }
        }
        return status < 400 ? "OK" : "Error";
    }
}
