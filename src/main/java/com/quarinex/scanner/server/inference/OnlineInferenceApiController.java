/*
 * Sends one JPEG to the inference server with OkHttp and turns the answer into a list of
 * recognitions or a typed ServerRequestFailed. classify builds the POST, runs it on the calling
 * thread and stores any Session-Token header in a static field that all instances share. It then
 * maps the status code: 200 goes to parse, and the other codes become specific exceptions. Network
 * failures go through unreachable, which checks the device's connectivity to tell a missing
 * Internet connection from an unreachable server.
 */
package com.quarinex.scanner.server.inference;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quarinex.scanner.MainApp;
import com.quarinex.scanner.ai.siwalu.ClassificationRecognition;
import com.quarinex.scanner.exceptions.serverrequestfailed.ServerRequestFailed;
import com.quarinex.scanner.exceptions.serverrequestfailed.ServerRequestFailedNoInternet;
import com.quarinex.scanner.exceptions.serverrequestfailed.ServerRequestFailedServerError;
import com.quarinex.scanner.exceptions.serverrequestfailed.ServerRequestFailedServerErrorMaintenanceMode;
import com.quarinex.scanner.exceptions.serverrequestfailed.ServerRequestFailedServerErrorMaintenanceMode.MaintenanceModeReason;
import com.quarinex.scanner.exceptions.serverrequestfailed.ServerRequestFailedServerErrorOutdatedClient;
import com.quarinex.scanner.exceptions.serverrequestfailed.ServerRequestFailedServerErrorServerOverload;
import com.quarinex.scanner.exceptions.serverrequestfailed.ServerRequestFailedServerErrorServerOverload.OverloadReason;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import pe.NetworkConstants;

/** Client of the online inference API (POST v1/classify with one JPEG image). */
public class OnlineInferenceApiController {

    /** The token the server hands out with its first answer; later requests send it back. */
    public static final class SessionToken {
        private final String value;

        SessionToken(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Static and volatile, so a token from any controller's answer is seen by every instance and
     * thread. It is replaced only when an answer carries the header and is never cleared here.
     */
    private static volatile SessionToken sessionToken;

    /**
     * A connect may take up to 10 s and each read up to 60 s. Running past either limit raises the
     * SocketTimeoutException that classify handles.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new HttpHeaderExtension(this))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    public SessionToken getSessionToken() {
        return sessionToken;
    }

    /** @return the recognitions the server found in the image, best first */
    public List<ClassificationRecognition> classify(byte[] jpeg) throws ServerRequestFailed {
        // The URL is the server URL from NetworkConstants with "v1/classify" appended, so that URL
        // must end with a slash.
        Request request = new Request.Builder()
                .url(NetworkConstants.getInferenceServerUrl() + "v1/classify")
                .post(RequestBody.create(jpeg, MediaType.get("image/jpeg")))
                .build();
        // execute() blocks until an answer arrives or a timeout fires. try-with-resources closes
        // the response on every path, including the throws inside the switch.
        try (Response response = client.newCall(request).execute()) {
            String token = response.header("Session-Token");
            // The token is taken before the status is checked, so even an error answer can replace
            // it.
            if (token != null) sessionToken = new SessionToken(token);
            String requestId = response.header("Request-Id");
            // The body is read once, here, because the default branch puts it into its error
            // message. A missing body counts as empty.
            String body = response.body() != null ? response.body().string() : "";
            // Examples: 426 means an outdated client, 429 means rate limiting, and 503 means
            // explicit maintenance. 502 falls to default and, being at least 500, counts as an
            // unexpected server error. 404, or any 2xx other than 200, becomes a plain server
            // error carrying the body.
            switch (response.code()) {
                case 200:
                    return parse(body, requestId);
                case 426:
                    throw new ServerRequestFailedServerErrorOutdatedClient(requestId);
                case 429:
                    throw new ServerRequestFailedServerErrorServerOverload(OverloadReason.RATE_LIMITING_EXCEEDED, requestId);
                case 503:
                    throw new ServerRequestFailedServerErrorMaintenanceMode(MaintenanceModeReason.EXPLICIT, requestId);
                default:
                    if (response.code() >= 500) {
                        throw new ServerRequestFailedServerErrorMaintenanceMode(MaintenanceModeReason.UNEXPECTED_SERVER_ERROR, requestId);
                    }
                    throw new ServerRequestFailedServerError("The inference server answered " + response.code() + ": " + body, requestId);
            }
        } catch (SocketTimeoutException e) {
            // The exception's message, ignoring case, tells the two timeouts apart. A connect
            // timeout is handled like an unreachable server. Any other timeout happened after
            // connecting, so it is reported as overload with no request id, because no answer
            // arrived.
            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("connect")) {
                throw unreachable(e);
            }
            throw new ServerRequestFailedServerErrorServerOverload(OverloadReason.TIMEOUT_READ_OR_WRITE_AFTER_CONNECTING, null);
        } catch (IOException e) {
            // Every other I/O failure ends here, including one raised while reading the body.
            throw unreachable(e);
        }
    }

    /**
     * Returns rather than throws, so callers write "throw unreachable(e)" and the compiler sees
     * that the branch ends.
     */
    private static ServerRequestFailed unreachable(IOException e) {
        if (!isOnline()) {
            return new ServerRequestFailedNoInternet("No Internet connection: " + e, e);
        }
        return new ServerRequestFailedServerErrorMaintenanceMode(MaintenanceModeReason.SERVER_UNREACHABLE, null, e);
    }

    private static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) MainApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated the same as having no active network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Expects {"recognitions": [{"breed_key": ..., "confidence": ...}, ...]} and keeps the
     * server's order. An empty array is turned into a JSONException, so it fails like any
     * malformed answer. An IllegalArgumentException raised while building a recognition is
     * reported the same way.
     */
    private static List<ClassificationRecognition> parse(String body, String requestId) throws ServerRequestFailed {
        try {
            JSONArray array = new JSONObject(body).getJSONArray("recognitions");
            List<ClassificationRecognition> recognitions = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject r = array.getJSONObject(i);
                recognitions.add(new ClassificationRecognition(r.getString("breed_key"), r.getDouble("confidence")));
            }
            if (recognitions.isEmpty()) throw new JSONException("no recognitions");
            return recognitions;
        } catch (JSONException | IllegalArgumentException e) {
            throw new ServerRequestFailedServerError("Unreadable answer of the inference server: " + e.getMessage(), e, requestId);
        }
    }

    /** Closes idle connections. */
    public void release() {
        // Only idle pooled connections are closed, so the client can still be used afterwards.
        client.connectionPool().evictAll();
    }
}
