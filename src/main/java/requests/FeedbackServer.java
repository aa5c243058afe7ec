/*
 * Sends a JSON body as one blocking HTTP POST to the feedback path of the inference server, and
 * reports any answer outside 2xx as an IOException. Being blocking network work, it has to be
 * called off Android's main thread.
 */
package requests;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import pe.NetworkConstants;

/** Posts feedback to the app's server. */
public final class FeedbackServer {
    private FeedbackServer() {
    }

    /** @throws IOException if the server can't be reached or does not accept the feedback */
    public static void post(JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(NetworkConstants.getInferenceServerUrl() + "v1/feedback").openConnection();
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode waits for the server's answer; integer division keeps every 2xx
            // code, so 201 gives 2 and passes, while 404 gives 4 and throws.
            int code = connection.getResponseCode();
            if (code / 100 != 2) throw new IOException("The feedback server answered " + code);
        } finally {
            // Runs after a success and after any thrown exception, so the connection is released
            // either way.
            connection.disconnect();
        }
    }
}
