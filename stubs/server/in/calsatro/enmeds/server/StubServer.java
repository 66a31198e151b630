// A stand-in for the app's server (the real one can't be had here), written for this project.
// It keeps everything in memory: pharmacies, buyers and orders loaded from a seed file
// (stubs/server/seed.txt, format described at its top), uploads in a temp directory made at
// start, and every mail/SMS "sent" in an outbox (also printed to stdout as "OUTBOX ...").
// Run from the repo root:
//   java stubs/server/in/calsatro/enmeds/server/StubServer.java --port 8080 --minimum 1 --seed stubs/server/seed.txt
package in.calsatro.enmeds.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    private static final class Pharmacy {
        String id, name, doorNo, street, area, mobileNo, email, image;
    }

    private static final class Address {
        String name, mobileNo, pincode, area, street, doorNo, city, state, landmark;
    }

    private static final class Buyer {
        String id, mobileNo, password, firstName, pharmacyId, token;
        Address address;
    }

    private static final class Order {
        int id;
        String buyerId, pharmacyId, status, date, time, prescription, instruction, amount,
                deliveryDate, deliveryPerson, contactNumber, photo, billingImage, cancelReason;
        Address address;
    }

    private final int minimum;
    private final Path filesDir;
    private final Map<String, Pharmacy> pharmacies = new LinkedHashMap<>();
    private final Map<String, Buyer> buyers = new LinkedHashMap<>();
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final List<String> outbox = new ArrayList<>();
    private int nextOrderId = 1;
    private int nextUpload = 1;
    private Path uploadDir;
    private HttpServer server;
    private ExecutorService executor;

    public StubServer(Path seed, int minimum) throws IOException {
        this.minimum = minimum;
        Path dir = seed.toAbsolutePath().getParent();
        this.filesDir = dir.resolve("files");
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "pharmacy" -> {
                    f = fields(f, 9, line);
                    Pharmacy p = new Pharmacy();
                    p.id = f[1]; p.name = f[2]; p.doorNo = f[3]; p.street = f[4]; p.area = f[5];
                    p.mobileNo = f[6]; p.email = f[7]; p.image = f[8];
                    pharmacies.put(p.id, p);
                }
                case "buyer" -> {
                    f = fields(f, 6, line);
                    Buyer b = new Buyer();
                    b.id = f[1]; b.mobileNo = f[2]; b.password = f[3]; b.firstName = f[4]; b.pharmacyId = f[5];
                    buyers.put(b.id, b);
                }
                case "address" -> {
                    f = fields(f, 11, line);
                    Buyer b = buyers.get(f[1]);
                    if (b == null) throw new IOException("address of unknown buyer: " + line);
                    b.address = address(f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10]);
                }
                case "order" -> {
                    f = fields(f, 16, line);
                    Order o = new Order();
                    o.id = Integer.parseInt(f[1]); o.buyerId = f[2]; o.pharmacyId = f[3]; o.status = f[4];
                    o.date = f[5]; o.time = f[6]; o.prescription = f[7]; o.instruction = f[8]; o.amount = f[9];
                    o.deliveryDate = f[10]; o.deliveryPerson = f[11]; o.contactNumber = f[12]; o.photo = f[13];
                    o.billingImage = f[14]; o.cancelReason = f[15];
                    Buyer b = buyers.get(o.buyerId);
                    if (b == null) throw new IOException("order of unknown buyer: " + line);
                    o.address = b.address;
                    orders.put(o.id, o);
                    nextOrderId = Math.max(nextOrderId, o.id + 1);
                }
                default -> throw new IOException("unknown seed line: " + line);
            }
        }
    }

    private static String[] fields(String[] f, int n, String line) throws IOException {
        if (f.length > n) throw new IOException("too many fields (want " + n + "): " + line);
        return Arrays.copyOf(f, n);
    }

    private static Address address(String name, String mobileNo, String pincode, String area, String street,
                                   String doorNo, String city, String state, String landmark) {
        Address a = new Address();
        a.name = name; a.mobileNo = mobileNo; a.pincode = pincode; a.area = area; a.street = street;
        a.doorNo = doorNo; a.city = city; a.state = state; a.landmark = landmark;
        return a;
    }

    public int start(int port) throws IOException {
        uploadDir = Files.createTempDirectory("enmeds-stub-uploads");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        if (uploadDir != null) {
            try (var files = Files.list(uploadDir)) {
                for (Path p : (Iterable<Path>) files::iterator) Files.deleteIfExists(p);
                Files.deleteIfExists(uploadDir);
            } catch (IOException ignored) {
                // best effort: it is a temp directory anyway
            }
        }
    }

    public synchronized List<String> outbox() {
        return new ArrayList<>(outbox);
    }

    public synchronized String token(String buyerId) {
        Buyer b = buyers.get(buyerId);
        return b == null ? null : b.token;
    }

    private synchronized void send(String message) {
        outbox.add(message);
        System.out.println("OUTBOX " + message);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null || host.isEmpty()
                    ? "127.0.0.1:" + server.getAddress().getPort() : host);
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            if (path.equals("/enmeds/buyer/upload/upload3.php")) {
                upload(ex, base);
                return;
            }
            Map<String, String> q = params(ex);
            String xml = answer(path, q, base);
            if (xml == null) {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        decodeForm(ex.getRequestURI().getRawQuery(), q);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equalsIgnoreCase(ex.getRequestMethod()) && (type == null || !type.startsWith("multipart/"))) {
            decodeForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q);
        }
        return q;
    }

    private static void decodeForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8).trim(), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** The XML answer for an endpoint, or null for an unknown path. */
    private synchronized String answer(String path, Map<String, String> q, String base) {
        switch (path) {
            case "/enmeds/buyer/update/update.php":
                return new Xml("enmeds").el("minimum", String.valueOf(minimum)).end();
            case "/enmeds/buyer/signin/signin.php": {
                String mobile = q.getOrDefault("mobileno", "").trim();
                String password = q.getOrDefault("password", "");
                for (Buyer b : buyers.values()) {
                    if (b.mobileNo.equals(mobile) && b.password.equals(password)) {
                        Pharmacy p = pharmacies.get(b.pharmacyId);
                        return new Xml("buyer").el("result", "Success").el("buyerid", b.id)
                                .el("firstname", b.firstName).el("pharmacyid", b.pharmacyId)
                                .el("pharmacyname", p == null ? null : p.name).end();
                    }
                }
                return new Xml("buyer").el("result", "Failed").end();
            }
            case "/enmeds/buyer/orders/createorder.php": {
                Buyer b = buyers.get(q.get("buyerid"));
                if (b == null) return new Xml("order").el("result", "Failed").end();
                Order o = new Order();
                o.id = nextOrderId++;
                o.buyerId = b.id;
                String pharmacyId = q.get("pharmacyid");
                o.pharmacyId = pharmacyId == null || pharmacyId.isEmpty() || pharmacyId.equals("null")
                        ? b.pharmacyId : pharmacyId;
                o.status = "New";
                Date now = new Date();
                o.date = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(now);
                o.time = new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(now);
                o.prescription = q.get("prescriptionpath");
                o.instruction = q.get("instruction");
                if (b.address != null) {
                    Address a = b.address;
                    o.address = address(a.name, a.mobileNo, a.pincode, a.area, a.street, a.doorNo, a.city, a.state, a.landmark);
                }
                orders.put(o.id, o);
                return new Xml("order").el("order_id", String.valueOf(o.id)).end();
            }
            case "/enmeds/buyer/getstatus/getstatus.php":
            case "/enmeds/pharmacy/update_status/updatestatus.php": {
                Order o = order(q.get("orderid"));
                if (o == null) return new Xml("order").end();
                if (path.contains("updatestatus") && q.get("status") != null && !q.get("status").isEmpty()) {
                    o.status = q.get("status");
                }
                return new Xml("order").el("order_id", String.valueOf(o.id)).el("status", o.status).end();
            }
            case "/enmeds/buyer/getstatus/getorderlist.php": {
                Xml x = new Xml("orders");
                String buyerId = q.getOrDefault("buyerid", "");
                orders.values().stream()
                        .filter(o -> o.buyerId.equals(buyerId) && !"Hidden".equals(o.status))
                        .sorted(Comparator.comparingInt((Order o) -> o.id).reversed())
                        .forEach(o -> x.open("order").el("order_id", String.valueOf(o.id)).el("status", o.status)
                                .el("amountt", o.amount).el("time", o.time).el("Date", o.date)
                                .el("pharmacyid", o.pharmacyId).close("order"));
                return x.end();
            }
            case "/enmeds/buyer/getstatus/deliverydetails.php": {
                Order o = order(q.get("orderid"));
                Xml x = new Xml("orders");
                if (o == null) return x.end();
                Address a = o.address == null ? new Address() : o.address;
                return x.el("order_id", String.valueOf(o.id)).el("instruction", o.instruction).el("Date", o.date)
                        .el("time", o.time).el("status", o.status).el("amountt", o.amount)
                        .el("deliverydate", o.deliveryDate).el("deliveryperson", o.deliveryPerson)
                        .el("contactnumber", o.contactNumber).el("billingimage", url(base, o.billingImage))
                        .el("prescriptionpath", url(base, o.prescription)).el("photo", url(base, o.photo))
                        .el("cancelreason", o.cancelReason).el("customername", a.name)
                        .el("customerdoorno", a.doorNo).el("customerstreet", a.street).el("customerarea", a.area)
                        .el("customerpincode", a.pincode).el("customerlandmark", a.landmark)
                        .el("customermobileno", a.mobileNo).end();
            }
            case "/enmeds/buyer/getpharmacydetails/getpharmacydetails.php": {
                Pharmacy p = pharmacies.get(q.get("pharmacyid"));
                Xml x = new Xml("order");
                if (p == null) return x.end();
                return x.el("Pharmacyname", p.name).el("DoorNo", p.doorNo).el("Street", p.street).el("Area", p.area)
                        .el("MobileNo", p.mobileNo).el("emailid", p.email).el("profileimage", url(base, p.image)).end();
            }
            case "/enmeds/buyer/buyerdetails/buyerdetails.php": {
                Buyer b = buyers.get(q.get("buyerid"));
                Xml x = new Xml("order");
                if (b == null || b.address == null) return x.end();
                Address a = b.address;
                return x.el("deliveryname", a.name).el("doorno", a.doorNo).el("streetname", a.street)
                        .el("area", a.area).el("land_mark", a.landmark).el("deliverymobileno", a.mobileNo)
                        .el("pincode", a.pincode).el("city", a.city).el("state", a.state).end();
            }
            case "/enmeds/buyer/address/address.php": {
                Buyer b = buyers.get(q.get("buyerid"));
                if (b == null) return new Xml("address").el("result", "Failed").end();
                b.address = address(q.get("name"), q.get("mobileno"), q.get("pincode"), q.get("area"),
                        q.get("streetname"), q.get("doorno"), q.get("city"), q.get("state"), q.get("landmark"));
                return new Xml("address").el("result", "Success").end();
            }
            case "/enmeds/buyer/orders/tokenupdate.php": {
                Buyer b = buyers.get(q.get("buyerid"));
                if (b == null) return new Xml("token").el("result", "Failed").end();
                b.token = q.get("token");
                return new Xml("token").el("result", "Success").end();
            }
            case "/enmeds/buyer/mail_notification/mail_notification.php":
                send("MAIL to " + v(q, "mail") + ": new order " + v(q, "orderid") + " from " + v(q, "username")
                        + " (" + v(q, "mobileno") + "): " + v(q, "instruction") + " " + v(q, "pres_url"));
                return new Xml("mail").el("result", "Success").end();
            case "/enmeds/buyer/forgotpassword/forgotpassword.php": {
                String mobile = q.getOrDefault("mobileno", "").trim();
                for (Buyer b : buyers.values()) {
                    if (b.mobileNo.equals(mobile)) {
                        send("SMS to " + mobile + ": your password is " + b.password);
                        return new Xml("password").el("result", "Success").end();
                    }
                }
                return new Xml("password").el("result", "Not registered").end();
            }
            default:
                return null;
        }
    }

    private Order order(String id) {
        try {
            return id == null ? null : orders.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** One line of outbox text: the value with line breaks flattened. */
    private static String v(Map<String, String> q, String key) {
        return q.getOrDefault(key, "").replaceAll("[\\r\\n]+", " ");
    }

    private static String url(String base, String path) {
        return path != null && path.startsWith("/") ? base + path : path;
    }

    /** Builds XML text, leaving out every element whose value is empty. */
    private static final class Xml {
        private final String root;
        private final StringBuilder sb = new StringBuilder();

        Xml(String root) { this.root = root; }
        Xml open(String name) { sb.append('<').append(name).append('>'); return this; }
        Xml close(String name) { sb.append("</").append(name).append('>'); return this; }
        Xml el(String name, String value) {
            if (value == null || value.isEmpty()) return this;
            String esc = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            return open(name).append(esc).close(name);
        }

        private Xml append(String s) { sb.append(s); return this; }
        String end() {
            return sb.length() == 0 ? "<" + root + "/>" : "<" + root + ">" + sb + "</" + root + ">";
        }
    }

    // ---- files ----

    private void upload(HttpExchange ex, String base) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        String[] file = type == null ? null : firstFilePart(type, body);
        if (file == null) {
            send(ex, 400, "text/plain", "No file part".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file[0];
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
        String stored;
        synchronized (this) {
            stored = "upload-" + nextUpload++ + (ext.isEmpty() ? "" : "." + ext);
        }
        Files.write(uploadDir.resolve(stored), file[1].getBytes(StandardCharsets.ISO_8859_1));
        send(ex, 200, "text/plain", (base + "/files/" + stored).getBytes(StandardCharsets.UTF_8));
    }

    /** {filename, bytes as ISO-8859-1 text} of the first part with a filename, or null. */
    private static String[] firstFilePart(String contentType, byte[] body) {
        int at = contentType.toLowerCase(Locale.ROOT).indexOf("boundary=");
        if (!contentType.toLowerCase(Locale.ROOT).startsWith("multipart/") || at < 0) return null;
        String boundary = contentType.substring(at + "boundary=".length()).split(";")[0].trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        // ISO-8859-1 maps every byte to one char, so the text can be cut and turned back into bytes.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = text.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (text.startsWith("--", start)) return null; // closing delimiter
            int headersEnd = text.indexOf("\r\n\r\n", start);
            if (headersEnd < 0) return null;
            int next = text.indexOf("\r\n" + delim, headersEnd + 4);
            if (next < 0) return null;
            String filename = null;
            for (String h : text.substring(start, headersEnd).split("\r\n")) {
                if (h.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                    int f = h.indexOf("filename=\"");
                    if (f >= 0) {
                        int e = h.indexOf('"', f + 10);
                        if (e >= 0) filename = h.substring(f + 10, e);
                    }
                }
            }
            if (filename != null) return new String[]{filename, text.substring(headersEnd + 4, next)};
            pos = next + 2;
        }
        return null;
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        Path file = null;
        if (!name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.startsWith(".")) {
            for (Path dir : new Path[]{uploadDir, filesDir}) {
                Path p = dir.resolve(name);
                if (Files.isRegularFile(p)) { file = p; break; }
            }
        }
        if (file == null) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        String type = lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    // ---- command line ----

    public static void main(String[] args) throws IOException {
        int port = 8080, minimum = 1;
        Path seed = Path.of("stubs/server/seed.txt");
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 == args.length) throw new IllegalArgumentException("no value for " + args[i]);
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--minimum" -> minimum = Integer.parseInt(args[i + 1]);
                case "--seed" -> seed = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        StubServer stub = new StubServer(seed, minimum);
        int bound = stub.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("StubServer listening on http://127.0.0.1:" + bound + "/ (seed " + seed + ", minimum " + minimum + ")");
    }
}
