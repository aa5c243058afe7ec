/*
 * Adds fixed app and device identification headers to every outgoing OkHttp request, replaces the
 * User-Agent, and then passes the request down the interceptor chain. If the controller holds a
 * session token, the token is attached as well. The controller is queried on each request, so a
 * token set after construction reaches later requests.
 */
package com.quarinex.scanner.server.inference;

import androidx.annotation.NonNull;

import com.quarinex.scanner.utils.DeviceInfo;
import util.Preconditions;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HttpHeaderExtension implements Interceptor {

    @NonNull
    private final OnlineInferenceApiController apiController;

    /**
     * Fails at construction on a null controller, because intercept reads it on every request.
     */
    public HttpHeaderExtension(@NonNull OnlineInferenceApiController apiController) {
        this.apiController = Preconditions.checkNotNull(apiController, "apiController must not be null.");
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // DeviceInfo is read on each request, and the "" + concatenation turns the numeric codes
        // into header strings. User-Agent is removed before it is added because addHeader appends
        // rather than replaces, which would leave two User-Agent values.
        request = request.newBuilder()
                        .addHeader("App-Id", "com.acme.horsescanner")
                        .addHeader("Device-OS", "android")
                        .addHeader("Device-ABI", DeviceInfo.get().getAbi())
                        .addHeader("Version-Code", "" + DeviceInfo.get().getVersionCode())
                        .addHeader("Version-Code-Short", "" + DeviceInfo.get().getVersionCodeShort())
                        .addHeader("Version-Name", "" + DeviceInfo.get().getVersionName())
                        .removeHeader("User-Agent")
                        .addHeader("User-Agent", "Acme Scanner App on Android")
                        .build();

        // A second builder pass adds Session-Token only when the controller has a token; without
        // one, the request carries just the identification headers.
        if (apiController.getSessionToken() != null) {
            request = request.newBuilder()
                    .addHeader("Session-Token", apiController.getSessionToken().getValue())
                    .build();
        }

        return chain.proceed(request);
    }
}
