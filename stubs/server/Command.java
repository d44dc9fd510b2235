package server;

/**
 * The answer to one kind of client line. GameServer finds it by the line's key (see
 * GameServer.keyOf) and calls it with the server lock held; what it adds to the reply goes back in
 * the answer to the packet that carried the line.
 */
public interface Command {
	void run(Client client, String line, Reply reply) throws Exception;
}
