package requests;

/** A request kept on the device until it could be sent. */
public interface PendingRequest {
    /** Sends the request; once the server took it, it is removed from the device. */
    void execute() throws Exception;
}
