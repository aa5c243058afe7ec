/*
 * Marks a server that cannot serve the request right now, because of rate limiting, an explicit
 * overload or a timeout after connecting. It shows an overload title and description. It keeps the
 * inherited isRetryable, so it counts as retryable.
 */
package com.quarinex.scanner.exceptions.serverrequestfailed;

import com.quarinex.horsescanner.R;

public class ServerRequestFailedServerErrorServerOverload extends ServerRequestFailedServerError {

    private OverloadReason reason;

    public ServerRequestFailedServerErrorServerOverload(OverloadReason reason, String serverMessage) {
        // The message is the reason's description, as in the maintenance-mode class.
        super(reason.getDescription(), serverMessage);
        this.reason = reason;
    }

    @Override
    public Integer getDescriptionResId() {
        return R.string.we_are_currently_receiving_more_requests_please_try_again_later;
    }

    @Override
    public Integer getTitleResId() {
        return R.string.too_much_homework;
    }

    /**
     * Each constant carries the English text used as the exception message.
     */
    public enum OverloadReason {
        RATE_LIMITING_EXCEEDED("Rate limiting exceeded."),
        EXPLICIT_OVERLOAD("The server explicitly stated that it is overloaded. I.e. it's currently " +
                "receiving more requests than it can handle."),
        /**
         * Only covers timeouts that happen after the connection is open, which are treated as
         * server load rather than as a connection problem.
         */
        TIMEOUT_READ_OR_WRITE_AFTER_CONNECTING("Looks like the request has timed out, after(!) the " +
                "server connection has been established. I.e. the server is actually taking " +
                "too long to provide a result. Probably this is not an actual error, but the server " +
                "is simply overloaded.");

        private String description;

        OverloadReason(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

}
