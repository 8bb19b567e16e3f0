package asyncapi;

/**
 * One async call in flight: the client's token, the command name and the client to ack.
 */
public final class AsyncCommand {
    public final int seq;
    public final String id;
    public final String clientName;

    public AsyncCommand(int seq, String id, String clientName) {
        this.seq = seq;
        this.id = id;
        this.clientName = clientName;
    }
}
