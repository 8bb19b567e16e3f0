package service;

/**
 * Routes the replies of the sync commands (events) to the registered clients.
 */
public final class CommandRouter {
    public final MessengerManager messengerManager;

    public CommandRouter(MessengerManager messengerManager) {
        this.messengerManager = messengerManager;
    }
}
