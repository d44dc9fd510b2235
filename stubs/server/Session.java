package server;

import java.util.ArrayList;
import java.util.List;

/**
 * A player's session. Its token is the 4 header bytes the client keeps and echoes, so a new
 * connection that echoes it goes on with the same account and role.
 */
public final class Session {
	public final byte[] token;
	public Account account;
	public Role role;
	/** The connection its last packet came on; an older one the client has left may stay open. */
	public Client client;
	/** The version line of the last log-in: "ver.ver" and the player name after 0x1D. */
	public String version;
	public final List<String> cachedMaps = new ArrayList<String>();
	public final List<String> cachedSprites = new ArrayList<String>();

	public Session(byte[] token) {
		this.token = token;
	}
}
