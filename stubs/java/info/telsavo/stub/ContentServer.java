/*
 * Stand-in for TravelInterpreter's content server, which can't be had here. It builds the sample
 * content from the plain text below (three language packs, the illustrations file) and serves it
 * on localhost, on the port that the app's resource URLs name:
 *   GET  /files/<name>  a pack "<locale>.<version>" or "main.<version>.<package>.obb",
 *                       with Content-Length, and "Range: bytes=N-" answered with 206 and the rest
 *   GET  /reg?fname=&lname=&email=&passwd=&lang=&news=   registers a user: {"error": ""}, or a
 *                       non-empty error when the e-mail is already registered
 *   POST /sync          login, passwd[, favorites]: stores the favourites sent, and answers
 *                       {"error": "", "favorites": "<stored>"}; a wrong login gives an error
 * Run: java info.telsavo.stub.ContentServer [content dir]; it prints "ready" once it listens.
 */
package info.telsavo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentServer {
    public static final int PORT = 18765;
    public static final String PACKAGE = "info.telsavo.TravelInterpreter";
    /** The key that Main hands to TravelInterpreter; the packs' sounds are encrypted with it. */
    static final String KEY = "V6s(wz";
    static final int VERSION = 1;

    /** Codes: "1" is a theme, "1.1" a group, "1.1.1" a phrase. */
    static final String[] CODES = {"1", "1.1", "1.1.1", "1.1.2", "1.1.3", "1.2", "1.2.1", "1.2.2",
            "2", "2.1", "2.1.1", "2.1.2", "2.2", "2.2.1", "2.2.2", "2.2.3"};

    /** Each pack's texts, in the order of CODES; "ja" has a transcription too. */
    static final Map<String, String[]> TEXTS = new HashMap<>();
    static final String[] JA_TRANSCRIPTION = {"aisatsu", "deai", "konnichiwa", "ohayou gozaimasu",
            "sayounara", "reigi", "arigatou", "onegaishimasu", "tabemono", "resutoran",
            "menyuu o onegaishimasu", "okaikei o onegaishimasu", "nomimono", "mizu", "koohii", "ocha"};

    static {
        TEXTS.put("de", new String[]{"Begrüßung", "Leute treffen", "Hallo", "Guten Morgen",
                "Auf Wiedersehen", "Höflichkeit", "Danke", "Bitte", "Essen", "Im Restaurant",
                "Die Speisekarte, bitte", "Die Rechnung, bitte", "Getränke", "Wasser", "Kaffee", "Tee"});
        TEXTS.put("ar", new String[]{"تحيات", "التعارف", "مرحبا", "صباح الخير", "مع السلامة",
                "المجاملة", "شكرا", "من فضلك", "طعام", "في المطعم", "القائمة من فضلك",
                "الحساب من فضلك", "مشروبات", "ماء", "قهوة", "شاي"});
        TEXTS.put("ja", new String[]{"あいさつ", "出会い", "こんにちは", "おはようございます", "さようなら",
                "礼儀", "ありがとう", "お願いします", "食べ物", "レストランで", "メニューをお願いします",
                "お会計をお願いします", "飲み物", "水", "コーヒー", "お茶"});
    }

    private final File dir;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> favorites = new ConcurrentHashMap<>();
    private HttpServer server;

    public ContentServer(File dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        ContentServer contentServer = new ContentServer(new File(args.length > 0 ? args[0] : "target/stub-content"));
        contentServer.build();
        contentServer.start();
        System.out.println("ready");
    }

    /** Writes the three packs and the illustrations file into the content dir. */
    public void build() throws Exception {
        dir.mkdirs();
        for (String locale : TEXTS.keySet())
            buildPack(locale);
        buildImages();
    }

    private Connection create(String name) throws Exception {
        File file = new File(dir, name);
        file.delete();
        return DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
    }

    private void buildPack(String locale) throws Exception {
        try (Connection db = create(locale + "." + VERSION); Statement st = db.createStatement()) {
            st.execute("CREATE TABLE PHRASES (_id INTEGER PRIMARY KEY, code TEXT, nesting INTEGER, source TEXT, text TEXT, transcription TEXT, fav INTEGER DEFAULT 0)");
            st.execute("CREATE TABLE SOUNDS (code TEXT, sound BLOB)");
            db.setAutoCommit(false);
            PreparedStatement phrase = db.prepareStatement("INSERT INTO PHRASES (code, nesting, source, text, transcription) VALUES (?, ?, '', ?, ?)");
            PreparedStatement sound = db.prepareStatement("INSERT INTO SOUNDS (code, sound) VALUES (?, ?)");
            for (int i = 0; i < CODES.length; i++) {
                int nesting = CODES[i].split("\\.").length;
                phrase.setString(1, CODES[i]);
                phrase.setInt(2, nesting);
                phrase.setString(3, TEXTS.get(locale)[i]);
                phrase.setString(4, locale.equals("ja") ? JA_TRANSCRIPTION[i] : "");
                phrase.executeUpdate();
                if (nesting == 3) {
                    sound.setString(1, CODES[i]);
                    sound.setBytes(2, encrypt(wav(300 + 40 * i + 100 * locale.charAt(0) % 300)));
                    sound.executeUpdate();
                }
            }
            db.commit();
        }
    }

    private void buildImages() throws Exception {
        try (Connection db = create("main." + VERSION + "." + PACKAGE + ".obb"); Statement st = db.createStatement()) {
            st.execute("CREATE TABLE IMAGES (code TEXT, image1 BLOB, image2 BLOB)");
            db.setAutoCommit(false);
            PreparedStatement image = db.prepareStatement("INSERT INTO IMAGES (code, image1, image2) VALUES (?, ?, ?)");
            for (int i = 0; i < CODES.length; i++) {
                Color color = Color.getHSBColor(i / (float) CODES.length, 0.6f, 0.9f);
                image.setString(1, CODES[i]);
                image.setBytes(2, png(color, 64, 64));
                image.setBytes(3, png(color, 240, 160));
                image.executeUpdate();
            }
            db.commit();
        }
    }

    /** A solid-colour PNG. */
    static byte[] png(Color color, int width, int height) throws IOException {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        return out.toByteArray();
    }

    /** A 0.2 s tone: 8 kHz, 8-bit mono PCM in a WAV container. */
    static byte[] wav(int frequency) {
        int rate = 8000, samples = rate / 5;
        byte[] data = new byte[44 + samples];
        String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
        int[] at = {0, 8, 12, 36};
        for (int t = 0; t < tags.length; t++)
            System.arraycopy(tags[t].getBytes(StandardCharsets.US_ASCII), 0, data, at[t], 4);
        int[][] fields = {{4, 36 + samples, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, rate, 4},
                {28, rate, 4}, {32, 1, 2}, {34, 8, 2}, {40, samples, 4}};
        for (int[] f : fields)
            for (int b = 0; b < f[2]; b++)
                data[f[0] + b] = (byte) (f[1] >> (8 * b));
        for (int i = 0; i < samples; i++)
            data[44 + i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * frequency * i / rate));
        return data;
    }

    static byte[] encrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "RC4"));
        return cipher.doFinal(data);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/files/", this::files);
        server.createContext("/reg", this::register);
        server.createContext("/sync", this::sync);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void files(HttpExchange exchange) throws IOException {
        File file = new File(dir, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (file.getName().isEmpty() || !file.isFile() || !file.getParentFile().equals(dir)) {
            send(exchange, 404, "{\"error\": \"not found\"}");
            return;
        }
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-"))
            from = Long.parseLong(range.substring(6, range.length() - 1));
        long length = file.length() - from;
        if (length < 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length());
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        if (from > 0)
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length() - 1) + "/" + file.length());
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, length == 0 ? -1 : length);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }
    }

    private void register(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
        String email = form.getOrDefault("email", "");
        if (email.isEmpty() || passwords.putIfAbsent(email, form.getOrDefault("passwd", "")) != null)
            send(exchange, 200, "{\"error\": \"email is registered already\"}");
        else
            send(exchange, 200, "{\"error\": \"\"}");
    }

    private void sync(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String login = form.getOrDefault("login", "");
        if (!form.getOrDefault("passwd", "").equals(passwords.get(login))) {
            send(exchange, 200, "{\"error\": \"wrong login or password\", \"favorites\": \"\"}");
            return;
        }
        if (form.containsKey("favorites"))
            favorites.put(login, form.get("favorites"));
        send(exchange, 200, "{\"error\": \"\", \"favorites\": \"" + favorites.getOrDefault(login, "").replaceAll("[\"\\\\]", "") + "\"}");
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> form = new HashMap<>();
        if (query == null)
            return form;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
