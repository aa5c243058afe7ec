/*
 * Marks a server reply saying the app version is too old for the server API. It asks the user to
 * update, is never retryable, and ClassificationFailed.isCauseOutdatedClient detects it by type.
 */
package com.quarinex.scanner.exceptions.serverrequestfailed;

import com.quarinex.horsescanner.R;

import util.AppInfo;

public class ServerRequestFailedServerErrorOutdatedClient extends ServerRequestFailedServerError {

    public ServerRequestFailedServerErrorOutdatedClient(String serverMessage) {
        // Puts the current version short code into the message, and keeps the server's message.
        super("The current client version (short code: " + AppInfo.getInstance().getVersionShortCode() + ") is too " +
                "old for the current server API.", serverMessage);
    }

    @Override
    public Integer getDescriptionResId() {
        return R.string.please_update_your_app;
    }

    @Override
    public Integer getTitleResId() {
        return R.string.outdated_app_version;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }
}
