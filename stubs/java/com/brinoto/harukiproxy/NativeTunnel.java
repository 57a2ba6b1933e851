/*
 * STAND-IN for the app's native capture engine (a JNI library that can't be had here). It does the
 * engine's work on a small scale and for real: create makes the engine's folder with
 * pending-captures/ and its CA certificate (ca.pem, kept in stubs/resources), and listens on
 * 127.0.0.1 at a free port; run counts each HTTP request that reaches that listener (system_proxy
 * mode) and each IP packet read from the TUN descriptor (vpn mode), turns each into a "captured"
 * event whose capture_type comes from that input, saves it under pending-captures/ when saving is
 * on, and with autoUpload adds an "upload_skipped" event: the stand-in uploads nothing and forwards
 * no request upstream. info reports the listener, the traffic counters and the recent events;
 * destroy leaves that final info in last-session.json in the engine's folder.
 */
package com.brinoto.harukiproxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeTunnel {
    /** The engine keeps this many recent events; older ones are dropped. */
    public static final int MAX_EVENTS = 64;
    private static final Map<Long, Engine> ENGINES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    public static long create(String dir, boolean saveCapture, boolean autoUpload, boolean logRequests, String optionsJson) {
        try {
            Engine engine = new Engine(new File(dir), saveCapture, autoUpload, logRequests, new JSONObject(optionsJson));
            long handle = NEXT_HANDLE.getAndIncrement();
            ENGINES.put(handle, engine);
            return handle;
        } catch (Exception failure) {
            throw new IllegalStateException("engine create failed: " + failure.getMessage(), failure);
        }
    }

    public static String info(long handle) {
        return engine(handle).info();
    }

    /** Works until cancel; tunFd is the TUN device in vpn mode, -1 in system_proxy mode. */
    public static void run(long handle, int tunFd) {
        try {
            engine(handle).run(tunFd);
        } catch (Exception failure) {
            throw new IllegalStateException("engine failed: " + failure.getMessage(), failure);
        }
    }

    public static void cancel(long handle) {
        engine(handle).cancelled = true;
    }

    public static void destroy(long handle) {
        Engine engine = ENGINES.remove(handle);
        if (engine != null) {
            engine.close();
            try {
                Files.write(new File(engine.dir, "last-session.json").toPath(), engine.info().getBytes(StandardCharsets.UTF_8));
            } catch (IOException failure) {
                throw new IllegalStateException("engine destroy failed: " + failure.getMessage(), failure);
            }
        }
    }

    private static Engine engine(long handle) {
        Engine engine = ENGINES.get(handle);
        if (engine == null) {
            throw new IllegalArgumentException("no engine for handle " + handle);
        }
        return engine;
    }

    private static final class Engine {
        final File dir;
        final File pending;
        final boolean saveCapture;
        final boolean autoUpload;
        final boolean logRequests;
        final String mode;
        final ServerSocket listener;
        final ArrayDeque<JSONObject> events = new ArrayDeque<>();
        volatile boolean cancelled;
        long sequence;
        long requests;
        long packets;
        long bytes;

        Engine(File dir, boolean saveCapture, boolean autoUpload, boolean logRequests, JSONObject options) throws IOException {
            this.dir = dir;
            this.pending = new File(dir, "pending-captures");
            this.saveCapture = saveCapture;
            this.autoUpload = autoUpload;
            this.logRequests = logRequests;
            this.mode = options.optString("captureMode", "vpn");
            if (!pending.isDirectory() && !pending.mkdirs()) {
                throw new IOException("cannot create " + pending);
            }
            try (InputStream certificate = NativeTunnel.class.getResourceAsStream("ca.pem")) {
                Files.copy(certificate, new File(dir, "ca.pem").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            listener.setSoTimeout(50);
        }

        synchronized String info() {
            try {
                return new JSONObject()
                        .put("engine", new JSONObject().put("listen", "127.0.0.1:" + listener.getLocalPort()).put("mode", mode).put("standIn", true))
                        .put("traffic", new JSONObject().put("requests", requests).put("packets", packets).put("bytes", bytes))
                        .put("events", new JSONObject().put("events", new JSONArray(events)).put("nextSequence", sequence + 1))
                        .toString();
            } catch (Exception failure) {
                throw new IllegalStateException(failure);
            }
        }

        void run(int tunFd) throws Exception {
            FileInputStream tun = tunFd >= 0 ? new FileInputStream(descriptor(tunFd)) : null;
            ByteArrayOutputStream unread = new ByteArrayOutputStream();
            while (!cancelled) {
                try (Socket client = listener.accept()) {
                    serveHttp(client);
                } catch (SocketTimeoutException idle) {
                    // No request within the accept timeout: look at the TUN device and the cancel flag.
                }
                if (tun != null && tun.available() > 0) {
                    byte[] chunk = new byte[tun.available()];
                    unread.write(chunk, 0, tun.read(chunk));
                    unread = readPackets(unread.toByteArray());
                }
            }
        }

        /** Splits whole IP packets off the front of the data (by their header's length) and keeps the rest. */
        ByteArrayOutputStream readPackets(byte[] data) throws Exception {
            int offset = 0;
            while (data.length - offset >= 20) {
                int version = (data[offset] & 0xff) >> 4;
                int length = version == 6 ? 40 + ((data[offset + 4] & 0xff) << 8 | (data[offset + 5] & 0xff))
                        : ((data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff));
                if (length < 20) {
                    length = data.length - offset;
                }
                if (data.length - offset < length) {
                    break;
                }
                int protocol = data[offset + (version == 6 ? 6 : 9)] & 0xff;
                String type = protocol == 6 ? "tcp" : protocol == 17 ? "udp" : protocol == 1 || protocol == 58 ? "icmp" : "ip-" + protocol;
                byte[] packet = Arrays.copyOfRange(data, offset, offset + length);
                synchronized (this) {
                    packets++;
                }
                captured(type, packet, new JSONObject().put("source", "tun").put("ipVersion", version));
                offset += length;
            }
            ByteArrayOutputStream rest = new ByteArrayOutputStream();
            rest.write(data, offset, data.length - offset);
            return rest;
        }

        /** Reads one request (head and Content-Length body), records it and answers that nothing is forwarded. */
        void serveHttp(Socket client) throws Exception {
            client.setSoTimeout(2000);
            InputStream input = client.getInputStream();
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            while (!request.toString(StandardCharsets.ISO_8859_1).contains("\r\n\r\n") && request.size() < 65536) {
                int read = input.read();
                if (read == -1) {
                    return;
                }
                request.write(read);
            }
            String head = request.toString(StandardCharsets.ISO_8859_1);
            java.util.regex.Matcher length = java.util.regex.Pattern.compile("(?im)^content-length:\\s*(\\d+)").matcher(head);
            if (length.find()) {
                request.write(input.readNBytes(Integer.parseInt(length.group(1))));
            }
            String[] line = head.substring(0, head.indexOf("\r\n")).split(" ");
            String path = line.length > 1 ? line[1].replaceFirst("^[a-z]+://[^/]*", "").replaceFirst("[?#].*", "") : "/";
            String type = path.replaceFirst(".*/", "");
            synchronized (this) {
                requests++;
            }
            JSONObject detail = new JSONObject().put("source", "http_proxy").put("method", line[0]);
            if (logRequests) {
                detail.put("url", line.length > 1 ? line[1] : "");
            }
            captured(type.isEmpty() ? "root" : type, request.toByteArray(), detail);
            byte[] body = "capture engine stand-in: request captured, not forwarded\n".getBytes(StandardCharsets.UTF_8);
            OutputStream output = client.getOutputStream();
            output.write(("HTTP/1.1 502 Bad Gateway\r\nContent-Type: text/plain\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            output.write(body);
            output.flush();
        }

        void captured(String type, byte[] content, JSONObject detail) throws Exception {
            long number;
            synchronized (this) {
                bytes += content.length;
                number = sequence + 1;
            }
            if (saveCapture) {
                // Written beside the folder and renamed in, so the exporter never sees a partial file.
                File temp = File.createTempFile(".capture-", ".tmp", dir);
                Files.write(temp.toPath(), content);
                String name = String.format("%06d-%s.bin", number, type);
                Files.move(temp.toPath(), new File(pending, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
                detail.put("saved", name);
            }
            event("captured", detail.put("capture_type", type).put("bytes", content.length));
            if (autoUpload) {
                event("upload_skipped", new JSONObject().put("capture_type", type).put("success", false).put("message", "抓包引擎替身不上传数据"));
            }
        }

        synchronized void event(String kind, JSONObject detail) throws Exception {
            events.addLast(new JSONObject().put("sequence", ++sequence).put("kind", kind).put("detail", detail));
            if (events.size() > MAX_EVENTS) {
                events.removeFirst();
            }
        }

        void close() {
            try {
                listener.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }

        /** The descriptor for a raw fd number, as the native engine would use it. */
        static FileDescriptor descriptor(int fd) throws Exception {
            FileDescriptor descriptor = new FileDescriptor();
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            field.setInt(descriptor, fd);
            return descriptor;
        }
    }
}
