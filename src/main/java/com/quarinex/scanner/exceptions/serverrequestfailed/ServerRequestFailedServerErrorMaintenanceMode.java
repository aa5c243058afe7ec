/*
 * Marks a server-side failure that is treated as maintenance mode and shown with the maintenance
 * title and description. Its reason decides whether a retry makes sense.
 */
package com.quarinex.scanner.exceptions.serverrequestfailed;

import com.quarinex.horsescanner.R;

public class ServerRequestFailedServerErrorMaintenanceMode extends ServerRequestFailedServerError {

    private MaintenanceModeReason reason;

    public ServerRequestFailedServerErrorMaintenanceMode(MaintenanceModeReason reason, String serverMessage) {
        // The exception message is the reason's fixed description text.
        super(reason.getDescription(), serverMessage);
        this.reason = reason;
    }

    public ServerRequestFailedServerErrorMaintenanceMode(MaintenanceModeReason reason, String serverMessage, Exception cause) {
        // Appends the cause's message, which reads "null" if the cause has none.
        super(reason.getDescription() + " Cause: " + cause.getMessage(), cause, serverMessage);
        this.reason = reason;
    }

    @Override
    public Integer getDescriptionResId() {
        return R.string.maintenance_mode_description;
    }

    @Override
    public Integer getTitleResId() {
        return R.string.maintenance_mode;
    }

    @Override
    public boolean isRetryable() {
        // If the server explicitly states to be in maintenance mode there is no need to try it again
        return !(reason == MaintenanceModeReason.EXPLICIT);
    }

    /**
     * Holds a fixed English description for each maintenance reason, used as the exception
     * message.
     */
    public enum MaintenanceModeReason {
        EXPLICIT("The server explicitly stated that it's in maintenance mode."),
        SERVER_UNREACHABLE("The server can't get reached, but the user has an active Internet connection."),
        UNEXPECTED_SERVER_ERROR("An internal and/or unexpected server error occurred.");

        private String description;

        MaintenanceModeReason(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

}
