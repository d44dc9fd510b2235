package server;

import java.util.ArrayList;
import java.util.List;

/** A role of an account, with where it stands and how it fares. */
public final class Role {
	/** The id the client knows the role's figure by (below 1000: players). */
	public final int id;
	public final String name;
	/** The sprite of its sex, as LoginScreen3 sends it ("91" or "95"). */
	public final String sprite;
	public String map = "m1.sj";
	public int x = 5;
	public int y = 5;
	public int hp = 100;
	public int maxHp = 100;
	/** Private messages waiting for this role. */
	public final List<String> inbox = new ArrayList<String>();

	public Role(int id, String name, String sprite) {
		this.id = id;
		this.name = name;
		this.sprite = sprite;
	}
}
