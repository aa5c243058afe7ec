// Replacement for the app's online inference server, which can't be had here: a JDK HttpServer on a loopback port.
// POST /v1/classify takes one JPEG/PNG image, measures its colours (TensorFlow Lite stand-in running the colour-prototype
// model below) and answers {"request_id":..,"recognitions":[{"breed_key":..,"confidence":..},..]}. Also: POST /v1/feedback
// (stores the body, and keeps the picture it may carry as base64 in "image"), GET /v1/model/model.tflite and
// /v1/model/labels.txt (the offline model), POST /admin/mode with ok|maintenance|overload|error|outdated to answer the
// next requests with that failure.
// Run: java -cp target/classes servers.inference.InferenceServer [port]   (default 8765, where NetworkConstants points)
package servers.inference;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.tensorflow.lite.Interpreter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class InferenceServer {
    /** One class per line; "nothing" has three prototypes (meadow, sky, flat grey). */
    public static final String LABELS = "friesian\narabian\nhaflinger\nthoroughbred\npinto\nhuman_being\nnothing\nnothing\nnothing\n";
    /** Per class: mean R, G, B, mean saturation, brightness spread, skin-tone share. */
    public static final String MODEL = "0.12 0.11 0.10 0.20 0.10 0.00\n" + "0.85 0.84 0.82 0.05 0.10 0.00\n"
            + "0.80 0.55 0.28 0.65 0.12 0.60\n" + "0.45 0.28 0.18 0.60 0.12 0.45\n" + "0.55 0.50 0.45 0.25 0.38 0.15\n"
            + "0.88 0.68 0.58 0.35 0.08 0.90\n" + "0.30 0.60 0.25 0.60 0.15 0.00\n" + "0.45 0.65 0.90 0.50 0.08 0.00\n"
            + "0.50 0.50 0.50 0.00 0.00 0.00\n";

    private final HttpServer http;
    private final Interpreter interpreter = new Interpreter(ByteBuffer.wrap(MODEL.getBytes(StandardCharsets.UTF_8)));
    private final String[] labels = LABELS.trim().split("\n");
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String mode = "ok";
    /** Bodies received on /v1/feedback, oldest first. */
    public final List<String> feedback = Collections.synchronizedList(new ArrayList<>());
    /** Pictures that came with feedback, oldest first. */
    public final List<BufferedImage> feedbackImages = Collections.synchronizedList(new ArrayList<>());

    private InferenceServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "inference-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/v1/classify", this::classify);
        http.createContext("/v1/feedback", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher image = Pattern.compile("\"image\":\"([^\"]*)\"").matcher(body);
            if (image.find()) {
                // base64 has no JSON escapes but "\/"
                byte[] bytes = Base64.getDecoder().decode(image.group(1).replace("\\/", "/"));
                BufferedImage picture = ImageIO.read(new ByteArrayInputStream(bytes));
                if (picture == null) {
                    send(ex, 400, "{\"error\":\"no readable image\"}", "application/json");
                    return;
                }
                feedbackImages.add(picture);
            }
            feedback.add(body);
            send(ex, 200, "{\"ok\":true}", "application/json");
        });
        http.createContext("/v1/model/model.tflite", ex -> send(ex, 200, MODEL, "application/octet-stream"));
        http.createContext("/v1/model/labels.txt", ex -> send(ex, 200, LABELS, "text/plain"));
        http.createContext("/admin/mode", ex -> {
            mode = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            send(ex, 200, mode, "text/plain");
        });
        http.start();
    }

    /** Starts on 127.0.0.1; port 0 picks a free one (see {@link #getPort()}). */
    public static InferenceServer start(int port) throws IOException {
        return new InferenceServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** ok, maintenance (503), overload (429), error (500) or outdated (426). */
    public void setMode(String mode) {
        this.mode = mode;
    }

    public int getClassifyRequestCount() {
        return requests.get();
    }

    public void stop() {
        http.stop(0);
        interpreter.close();
    }

    private void classify(HttpExchange ex) throws IOException {
        String id = "req-" + requests.incrementAndGet();
        ex.getResponseHeaders().add("Request-Id", id);
        String token = ex.getRequestHeaders().getFirst("Session-Token");
        ex.getResponseHeaders().add("Session-Token", token != null ? token : UUID.randomUUID().toString());
        String error = "{\"request_id\":\"" + id + "\",\"error\":\"" + mode + "\"}";
        switch (mode) {
            case "maintenance": send(ex, 503, error, "application/json"); return;
            case "overload": send(ex, 429, error, "application/json"); return;
            case "error": send(ex, 500, error, "application/json"); return;
            case "outdated": send(ex, 426, error, "application/json"); return;
            default:
        }
        BufferedImage image = ex.getRequestMethod().equals("POST")
                ? ImageIO.read(new ByteArrayInputStream(ex.getRequestBody().readAllBytes())) : null;
        if (image == null) {
            send(ex, 400, "{\"request_id\":\"" + id + "\",\"error\":\"no readable image\"}", "application/json");
            return;
        }
        // sample at most about 64 x 64 pixels
        int step = (int) Math.max(1, Math.sqrt((double) image.getWidth() * image.getHeight() / 4096));
        List<float[]> pixels = new ArrayList<>();
        for (int y = 0; y < image.getHeight(); y += step) {
            for (int x = 0; x < image.getWidth(); x += step) {
                int c = image.getRGB(x, y);
                pixels.add(new float[]{(c >> 16 & 255) / 255f, (c >> 8 & 255) / 255f, (c & 255) / 255f});
            }
        }
        float[][] out = new float[1][labels.length];
        synchronized (interpreter) {
            interpreter.run(new float[][][]{pixels.toArray(new float[0][])}, out);
        }
        Map<String, Float> byKey = new LinkedHashMap<>();
        for (int i = 0; i < labels.length; i++) byKey.merge(labels[i], out[0][i], Float::sum);
        List<Map.Entry<String, Float>> sorted = new ArrayList<>(byKey.entrySet());
        sorted.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));
        StringBuilder json = new StringBuilder("{\"request_id\":\"" + id + "\",\"recognitions\":[");
        for (int i = 0; i < sorted.size() && i < 3; i++) {
            if (i > 0 && sorted.get(i).getValue() < 0.05f) break;
            json.append(i > 0 ? "," : "").append(String.format(Locale.ROOT, "{\"breed_key\":\"%s\",\"confidence\":%.4f}",
                    sorted.get(i).getKey(), Math.min(0.99f, sorted.get(i).getValue())));
        }
        send(ex, 200, json.append("]}").toString(), "application/json");
    }

    private static void send(HttpExchange ex, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        InferenceServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Inference server listening on " + server.getUrl());
    }
}
