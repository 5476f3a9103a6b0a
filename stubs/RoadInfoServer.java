// Stand-in for the two servers Traffic TV talks to and that can't be had here: the road-info server
// (http://www.roadinfo.example/client/p2/: test.asp, refresh.asp, register.asp, response.asp) and the
// camera-feed server (http://www.camera-feeds.example/client/p2/: camera images). It listens on
// 127.0.0.1 only and is reached as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT),
// so requests arrive with absolute URLs. Every reply is computed from the request and from the plain
// data files beside it: map.txt (encoded into the map bytes), delays.txt and cameras.txt.
//
//   java stubs/RoadInfoServer.java PORT [DATA_DIR]     serve (DATA_DIR defaults to stubs)
//   java stubs/RoadInfoServer.java --write-map FILE    write the map bytes of stubs/map.txt

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class RoadInfoServer {
    static final String PREFIX = "/client/p2/";
    static final String CAMERA_HOST = "www.camera-feeds.example";

    final MapFile map;
    final List<String[]> delays;
    final List<String[]> cameras;
    final AtomicInteger registrations = new AtomicInteger();

    RoadInfoServer(Path dir) throws IOException {
        map = new MapFile(Files.readAllLines(dir.resolve("map.txt")));
        delays = records(dir.resolve("delays.txt"), 6);
        cameras = records(dir.resolve("cameras.txt"), 9);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (args.length == 2 && args[0].equals("--write-map")) {
            Files.write(Paths.get(args[1]), new MapFile(Files.readAllLines(Paths.get("stubs", "map.txt"))).bytes);
            return;
        }
        RoadInfoServer stub = new RoadInfoServer(Paths.get(args.length > 1 ? args[1] : "stubs"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("RoadInfoServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    // Lines of a data file split into fields, the last field taking the rest of the line.
    static List<String[]> records(Path file, int fields) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(file))
            if (!line.isBlank() && !line.startsWith("#"))
                result.add(line.trim().split("[\\s,]+", fields));
        return result;
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " (" + body.length + " bytes)");
            byte[] reply = null;
            if (!path.startsWith(PREFIX))
                reply = null;
            else if (host != null && host.startsWith(CAMERA_HOST))
                reply = cameraImage(path.substring(PREFIX.length()), exchange.getRequestURI().getQuery());
            else if (path.endsWith("/test.asp"))
                reply = echo(body);
            else if (path.endsWith("/refresh.asp"))
                reply = refresh(segments(body));
            else if (path.endsWith("/register.asp"))
                reply = message(Map.of(9, registration()));
            else if (path.endsWith("/response.asp"))
                reply = response(segments(body));
            if (null == reply) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    // test.asp: the body repeated as many times as its first byte says.
    static byte[] echo(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; body.length > 0 && i < (body[0] & 0xff); i++)
            out.writeBytes(body);
        return out.toByteArray();
    }

    // refresh.asp: map (when the client's version differs), registration and welcome form (when it has
    // no serial number), cameras, delays and the version-control token.
    byte[] refresh(Map<Integer, byte[]> request) throws IOException {
        DataInputStream context = new DataInputStream(new ByteArrayInputStream(request.get(14)));
        String securityKey = context.readUTF();
        String serialNumber = context.readUTF();
        int productId = context.readInt();
        int mapVersion = context.readInt();
        System.out.println("  context: serial '" + serialNumber + "' key '" + securityKey + "' product " + productId
                + " map version " + mapVersion + (request.containsKey(98) ? ", channel " + utfs(request.get(98)) : "")
                + (request.containsKey(99) ? ", version control '" + new String(request.get(99), StandardCharsets.UTF_8) + "'" : ""));
        Map<Integer, byte[]> reply = new LinkedHashMap<>();
        if (mapVersion != map.version)
            reply.put(12, map.bytes);
        if (serialNumber.isEmpty())
            reply.put(9, registration());
        // Cameras before delays: the client starts a refresh time at each and marks it as bringing traffic at the delays
        reply.put(2, cameraList());
        reply.put(1, delayList());
        if (serialNumber.isEmpty())
            reply.put(8, form("Welcome", "Welcome", "Ok", null, item(1, 3, "Welcome to Traffic TV", "Tell us where you travel."),
                    choiceItem(2, "Your area", map.places()), concat(item(3, 4, "Your name", ""), intBytes(32))));
        reply.put(99, ("map" + map.id + "v" + map.version).getBytes(StandardCharsets.UTF_8));
        return message(reply);
    }

    // response.asp: an Unsubscribe request is asked to be confirmed, any other answer is acknowledged.
    byte[] response(Map<Integer, byte[]> request) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.get(7)));
        String topic = in.readUTF();
        boolean ok = in.readBoolean();
        StringBuilder answers = new StringBuilder();
        for (int i = 0, n = in.readInt(); i < n; i++) {
            int itemType = in.readInt();
            if (in.readBoolean())
                answers.append(answers.length() > 0 ? ", " : "").append(itemType).append(": ").append(in.readUTF());
        }
        System.out.println("  answer to '" + topic + "': " + (ok ? "ok" : "cancel") + " [" + answers + "]");
        byte[] form = topic.equals("Unsubscribe")
                ? form("Subscriptions", "UnsubscribeConfirm", "Yes", "No",
                        item(1, 3, "Unsubscribe", "Do you want to end your Traffic TV subscription?"))
                : form("Thank you", "", "Ok", null,
                        item(1, 3, "Received", "'" + topic + "' " + (ok ? "confirmed" : "cancelled")
                                + (answers.length() > 0 ? " with " + answers : "") + "."));
        return message(Map.of(8, form));
    }

    // Segment 9: a new serial number and security key.
    byte[] registration() throws IOException {
        String serial = "TTV" + (100001 + registrations.getAndIncrement());
        String key = Integer.toHexString((serial + System.nanoTime()).hashCode());
        System.out.println("  registered " + serial);
        return utfBytes(key, serial);
    }

    byte[] delayList() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(delays.size());
        for (String[] d : delays) {
            out.writeInt(Integer.parseInt(d[0]));
            for (int i = 1; i < 6; i++)
                out.writeShort(Integer.parseInt(d[i]));
        }
        return bytes.toByteArray();
    }

    byte[] cameraList() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(cameras.size());
        for (String[] c : cameras) {
            out.writeByte(Integer.parseInt(c[0]));
            out.writeBoolean(c[1].equals("1"));
            out.writeInt(Integer.parseInt(c[2]));
            out.writeUTF(c[8]);
            out.writeShort(Integer.parseInt(c[3]));
            out.writeShort(Integer.parseInt(c[4]));
            out.writeUTF(c[7]);
            out.writeInt(Integer.parseInt(c[5]));
            out.writeInt(Integer.parseInt(c[6]));
        }
        return bytes.toByteArray();
    }

    // A camera image of the asked size, showing the caption, the request count and the time.
    byte[] cameraImage(String path, String query) throws IOException {
        Map<String, Integer> params = new TreeMap<>();
        for (String pair : (null == query ? "" : query).split("&"))
            if (pair.contains("="))
                params.put(pair.substring(0, pair.indexOf('=')), Integer.parseInt(pair.substring(pair.indexOf('=') + 1)));
        for (String[] c : cameras) {
            if (!c[7].equals(path))
                continue;
            BufferedImage image = new BufferedImage(params.getOrDefault("w", 176), params.getOrDefault("h", 144), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x304050));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.setColor(Color.WHITE);
            g.drawString(c[8], 4, 16);
            g.drawString("Image " + params.getOrDefault("c", 0), 4, 32);
            g.drawString(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")), 4, 48);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return concat(intBytes(png.size()), png.toByteArray());
        }
        return null;
    }

    // --- messages: segments are int id, int length, bytes; a reply starts with the total length ---

    static Map<Integer, byte[]> segments(byte[] body) throws IOException {
        Map<Integer, byte[]> result = new TreeMap<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        while (in.available() > 0) {
            int id = in.readInt();
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            result.put(id, bytes);
        }
        return result;
    }

    static byte[] message(Map<Integer, byte[]> segments) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Map.Entry<Integer, byte[]> s : segments.entrySet()) {
            out.writeInt(s.getKey());
            out.writeInt(s.getValue().length);
            out.write(s.getValue());
        }
        return concat(intBytes(bytes.size()), bytes.toByteArray());
    }

    // Segment 8: title, name, OK label, optional cancel label, then the items.
    static byte[] form(String title, String name, String okLabel, String cancelLabel, byte[]... items) throws IOException {
        byte[] head = concat(utfBytes(title, name, okLabel), new byte[] { (byte) (null == cancelLabel ? 0 : 1) },
                null == cancelLabel ? new byte[0] : utfBytes(cancelLabel), intBytes(items.length));
        return concat(head, concat(items));
    }

    // A form item: its type, its kind and its label and text.
    static byte[] item(int itemType, int kind, String label, String text) throws IOException {
        return concat(intBytes(itemType), new byte[] { (byte) kind }, utfBytes(label, text));
    }

    static byte[] choiceItem(int itemType, String label, List<String> options) throws IOException {
        return concat(intBytes(itemType), new byte[] { 2 }, utfBytes(label), intBytes(options.size()),
                utfBytes(options.toArray(new String[0])));
    }

    static String utfs(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        return in.readUTF() + " " + in.readUTF();
    }

    static byte[] utfBytes(String... strings) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String s : strings)
            out.writeUTF(s);
        return bytes.toByteArray();
    }

    static byte[] intBytes(int value) {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.writeBytes(part);
        return out.toByteArray();
    }

    // --- the map: map.txt encoded into the map bytes that ixmerix.map.Map reads ---

    static class MapFile {
        int id;
        int version;
        final List<String> places = new ArrayList<>();
        final byte[] bytes;

        MapFile(List<String> lines) throws IOException {
            int[] zoom = {};
            int[] start = {};
            Map<String, TreeMap<Integer, int[]>> types = new TreeMap<>();
            Map<String, List<byte[]>> records = new TreeMap<>();
            short[] boundary = new short[4];
            for (String line : lines) {
                if (line.isBlank() || line.startsWith("#"))
                    continue;
                String[] f = line.trim().split("\\s+");
                int[] n = new int[f.length];
                for (int i = 1; i < f.length; i++)
                    n[i] = f[i].matches("-?\\d+") ? Integer.parseInt(f[i]) : 0;
                switch (f[0]) {
                    case "id": id = n[1]; break;
                    case "version": version = n[1]; break;
                    case "zoom": zoom = Arrays.copyOfRange(n, 1, n.length); break;
                    case "default": start = Arrays.copyOfRange(n, 1, n.length); break;
                    case "boundary":
                        for (int i = 0; i < 4; i++)
                            boundary[i] = (short) n[i + 1];
                        break;
                    case "regiontype": case "linetype": case "routetype": case "junctiontype": case "symboltype":
                        types.computeIfAbsent(f[0], k -> new TreeMap<>()).put(n[1], Arrays.copyOfRange(n, 2, n.length));
                        break;
                    case "region": case "line": case "route":
                        records.computeIfAbsent(f[0], k -> new ArrayList<>()).add(shape(n[1], Arrays.copyOfRange(f, 2, f.length)));
                        break;
                    case "junction": case "symbol":
                        String name = String.join(" ", Arrays.copyOfRange(f, 5, f.length));
                        String[] xy = f[2].split(",");
                        records.computeIfAbsent(f[0], k -> new ArrayList<>()).add(point(f[0].equals("symbol"), n[1], name,
                                Integer.parseInt(xy[0]), Integer.parseInt(xy[1]), n[3], n[4]));
                        if (f[0].equals("symbol") && n[1] <= 9)
                            places.add(name);
                        break;
                    default:
                        throw new IOException("unknown map line: " + line);
                }
            }
            // Header: id, version, the zoom levels, the default level and location.
            Sink header = new Sink();
            header.data.writeInt(id);
            header.data.writeInt(version);
            header.data.writeByte(zoom.length);
            for (int z : zoom)
                header.data.writeShort(z);
            header.data.writeByte(start[0]);
            header.data.writeInt(start[1]);
            header.data.writeInt(start[2]);
            // Sections in the order of the offsets o1..o10.
            byte[][] sections = {
                table(types.get("regiontype"), 4, 0, 0, new int[] { 0 }),
                table(types.get("linetype"), 8, 0, 0, new int[] { 0, 4 }),
                table(types.get("symboltype"), 140, 0, 0, new int[] { 112, 116, 120, 128 }),
                table(types.get("routetype"), 80, 0, -1, new int[] { 64, 68 }),
                table(types.get("junctiontype"), 96, 96, 0, new int[] { 0, 4, 12 }),
                list(records.get("symbol"), true, null),
                list(records.get("junction"), false, null),
                list(records.get("region"), false, boundary),
                list(records.get("line"), false, null),
                list(records.get("route"), false, null)
            };
            Sink out = new Sink();
            int sectionsLength = 0;
            for (byte[] s : sections)
                sectionsLength += s.length;
            out.data.writeInt(4 + 4 + header.size() + 4 + 40 + sectionsLength);
            out.data.writeInt(header.size());
            out.data.write(header.bytes());
            out.data.writeInt(36);
            for (int i = 0, offset = 0; i < sections.length; offset += sections[i].length, i++)
                out.data.writeInt(offset);
            for (byte[] s : sections)
                out.data.write(s);
            bytes = out.bytes();
        }

        List<String> places() {
            return places.subList(0, Math.min(4, places.size()));
        }

        // A type table: LE count, a lead of blank bytes, then a block per type (reversed: from the end)
        // holding the type's LE values at the given places.
        static byte[] table(TreeMap<Integer, int[]> types, int block, int lead, int order, int[] places) {
            int count = types.lastKey() + 1;
            byte[] table = new byte[4 + lead + count * block];
            putLE(table, 0, count);
            for (Map.Entry<Integer, int[]> t : types.entrySet()) {
                int index = order < 0 ? count - 1 - t.getKey() : t.getKey();
                for (int i = 0; i < places.length; i++)
                    putLE(table, 4 + lead + index * block + places[i], t.getValue()[i]);
            }
            return table;
        }

        static void putLE(byte[] b, int at, int value) {
            for (int i = 0; i < 4; i++)
                b[at + i] = (byte) (value >> (8 * i));
        }

        // A record count (LE int for symbols, else short), an optional boundary, then the records.
        static byte[] list(List<byte[]> items, boolean leCount, short[] boundary) throws IOException {
            Sink out = new Sink();
            if (leCount) {
                byte[] count = new byte[4];
                putLE(count, 0, items.size());
                out.data.write(count);
            } else {
                out.data.writeShort(items.size());
            }
            if (null != boundary)
                for (short s : boundary)
                    out.data.writeShort(s);
            for (byte[] item : items)
                out.data.write(item);
            return out.bytes();
        }

        // Region, line or route: type, bounding box, start point and the deltas, each within a byte.
        static byte[] shape(int type, String[] points) throws IOException {
            List<int[]> xy = new ArrayList<>();
            for (String p : points) {
                String[] v = p.split(",");
                xy.add(new int[] { Integer.parseInt(v[0]), Integer.parseInt(v[1]) });
            }
            Sink deltas = new Sink();
            int steps = 0;
            int top = Integer.MAX_VALUE, left = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE, right = Integer.MIN_VALUE;
            for (int i = 0; i < xy.size(); i++) {
                int[] p = xy.get(i);
                top = Math.min(top, p[1]);
                left = Math.min(left, p[0]);
                bottom = Math.max(bottom, p[1]);
                right = Math.max(right, p[0]);
                if (i == 0)
                    continue;
                int dx = p[0] - xy.get(i - 1)[0], dy = p[1] - xy.get(i - 1)[1];
                int n = (Math.max(Math.abs(dx), Math.abs(dy)) + 126) / 127;
                for (int k = 1; k <= n; k++, steps++) {
                    deltas.data.writeByte(dx * k / n - dx * (k - 1) / n);
                    deltas.data.writeByte(dy * k / n - dy * (k - 1) / n);
                }
            }
            Sink out = new Sink();
            out.data.writeByte(type);
            out.data.writeShort(top - 1);
            out.data.writeShort(left - 1);
            out.data.writeShort(bottom + 1);
            out.data.writeShort(right + 1);
            out.data.writeShort(xy.get(0)[0]);
            out.data.writeShort(xy.get(0)[1]);
            out.data.writeShort(steps);
            out.data.write(deltas.bytes());
            return out.bytes();
        }

        // Junction (short x, y) or symbol (LE 4x, 4y): name, type, position and caption offset.
        static byte[] point(boolean symbol, int type, String name, int x, int y, int dx, int dy) throws IOException {
            Sink out = new Sink();
            out.data.writeByte(name.length());
            out.data.writeBytes(name);
            out.data.writeByte(type);
            if (symbol) {
                byte[] position = new byte[8];
                putLE(position, 0, 4 * x);
                putLE(position, 4, 4 * y);
                out.data.write(position);
            } else {
                out.data.writeShort(x);
                out.data.writeShort(y);
            }
            out.data.writeByte(dx);
            out.data.writeByte(dy);
            return out.bytes();
        }
    }

    static class Sink {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(buffer);

        int size() {
            return buffer.size();
        }

        byte[] bytes() {
            return buffer.toByteArray();
        }
    }
}
