package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The world of the stand-in: two maps with a door between them, an NPC, a player who stays in
 * town, and the commands a role uses there:
 * "sel n" puts the role on its map (records 1 and 4, "<r>walk id");
 * "#1".."#16" steps and turns (GameMap2/NpcSprite.turnAndStep): the server keeps the position and
 * puts the figure back (record 7) when a step is not possible;
 * "t l flag" goes through the door the role stands on;
 * "o 1 id" talks to the NPC next to the role; "npc id x [text]" runs its menu items;
 * "cache key" answers a map key's menu ("<cache:key>markup", kept by the client);
 * "me" the role's status page; "chat channel to text" sends a chat line back to the channel.
 */
final class MapCommands {
	/** An NPC: its figure is sprite 120, which the client asks for with "#ch 60 120". */
	static final class Npc {
		final int id;
		final String name;
		final String map;
		final int x;
		final int y;
		/** Its menu as "<r>npc id:" gives it: alias letters (a talk, r leave), then ";[cmd]label". */
		final String source;

		Npc(int id, String name, String map, int x, int y, String source) {
			this.id = id;
			this.name = name;
			this.map = map;
			this.x = x;
			this.y = y;
			this.source = source;
		}
	}

	private final GameServer server;
	private final Map<String, MapData> maps = new HashMap<String, MapData>();
	private final List<Npc> npcs = new ArrayList<Npc>();
	/** Roles in the world: chosen with "sel", and the one who stays in town. */
	private final List<Role> present = new ArrayList<Role>();
	/** The way each role faces (the record's frame: 0 down, 2 up, 4 left, 6 right). */
	private final Map<Role, Integer> facing = new HashMap<Role, Integer>();
	/** The name each role told the NPC. */
	private final Map<Role, String> toldName = new HashMap<Role, String>();
	private final Map<Role, Integer> talks = new HashMap<Role, Integer>();

	private MapCommands(GameServer server) {
		this.server = server;
	}

	static void install(GameServer server) {
		new MapCommands(server).build().register();
	}

	private MapCommands build() {
		MapData town = new MapData("m1.sj", "\u5c0f\u9547",
				"##############",
				"##############",
				"##############",
				"#####D########",
				"#............#",
				"#............#",
				"#............#",
				"#........~~~.#",
				"#........~~~.#",
				"#........~~~.#",
				"#............#",
				"##############");
		MapData field = new MapData("m2.sj", "\u90ca\u5916",
				"############",
				"#..........#",
				"#..~~......#",
				"#..~~......#",
				"#..........#",
				"#..........#",
				"#..........#",
				"#..........#",
				"#..........#",
				"######D#####");
		town.triggers.add(new MapData.Trigger(5, 3, 5001, field.name, 6, 8, 2));
		field.triggers.add(new MapData.Trigger(6, 9, 6001, town.name, 5, 4, 0));
		try {
			for (MapData m : new MapData[] {town, field}) {
				maps.put(m.name, m);
				server.maps.put(m.name, m.file());
			}
			server.sprites.put("120", MapData.recoloredSprite("91"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		npcs.add(new Npc(1001, "\u8001\u4eba", town.name, 8, 5, "ar;[n]\u901a\u62a5\u59d3\u540d"));
		// another player, of an account of its own, who stays in town
		Account other = new Account("lisi", "lisi");
		Role resident = new Role(500, "\u674e\u56db", "95");
		resident.x = 3;
		resident.y = 8;
		other.roles.add(resident);
		server.accounts.put(other.user, other);
		present.add(resident);
		return this;
	}

	private void register() {
		// replaces RoleCommands' "sel": the same entry, plus the others on the map
		server.register("sel", new Command() {
			public void run(Client client, String line, Reply reply) {
				Account account = client.session.account;
				int n = -1;
				try {
					n = Integer.parseInt(line.substring(4).trim()) - 1;
				} catch (RuntimeException e) {
				}
				if (account == null || n < 0 || n >= account.roles.size()) {
					if (account != null) {
						reply.text(LoginCommands.roleList(account));
					}
					return;
				}
				Role role = account.roles.get(n);
				client.session.role = role;
				for (Role r : account.roles) {
					present.remove(r);
				}
				present.add(role);
				enter(role, reply);
			}
		});
		Command step = new Command() {
			public void run(Client client, String line, Reply reply) {
				step(client.session.role, Integer.parseInt(line.substring(1)), reply);
			}
		};
		for (int i = 1; i <= 16; i++) {
			server.register("#" + i, step);
		}
		server.register("t", new Command() {
			public void run(Client client, String line, Reply reply) {
				door(client.session.role, line, reply);
			}
		});
		server.register("o", new Command() {
			public void run(Client client, String line, Reply reply) {
				Role role = client.session.role;
				Npc npc = npc(line.substring(line.lastIndexOf(' ') + 1));
				if (role == null || npc == null || !npc.map.equals(role.map)
						|| Math.abs(npc.x - role.x) + Math.abs(npc.y - role.y) != 1) {
					reply.text("<r>cnt");
					return;
				}
				// the client keeps the source and builds this same menu itself next time
				reply.text("<r>npc " + npc.id + ":" + npc.source);
				reply.text("<menu(g:a)>" + npc.name + "|[npc " + npc.id + " a]\u4ea4\u8c08|[npc " + npc.id
						+ " r]\u79bb\u5f00|[npc " + npc.id + " n]\u901a\u62a5\u59d3\u540d");
			}
		});
		server.register("npc", new Command() {
			public void run(Client client, String line, Reply reply) {
				npcItem(client.session.role, line, reply);
			}
		});
		server.register("cache", new Command() {
			public void run(Client client, String line, Reply reply) {
				String key = line.substring(6).trim();
				String menu = keyMenu(key);
				if (menu == null) {
					reply.text("<msg>\u8fd9\u4e2a\u952e\u8fd8\u6ca1\u6709\u83dc\u5355\u3002");
				} else {
					reply.text("<cache:" + key + ">" + menu);
				}
			}
		});
		server.register("me", new Command() {
			public void run(Client client, String line, Reply reply) {
				Role role = client.session.role;
				if (role == null) {
					return;
				}
				MapData map = maps.get(role.map);
				reply.text("<pmg(g:b)>" + role.name + "\u001d\u5730\u56fe\uff1a" + (map == null ? role.map : map.title)
						+ "\u001a\u4f4d\u7f6e\uff1a" + role.x + "," + role.y + "\u001a\u751f\u547d\uff1a" + role.hp + "/"
						+ role.maxHp);
			}
		});
		server.register("chat", new Command() {
			public void run(Client client, String line, Reply reply) {
				chat(client.session.role, line, reply);
			}
		});
		// "?" closes the last menu: nothing to answer
		server.register("?", new Command() {
			public void run(Client client, String line, Reply reply) {
			}
		});
	}

	/** Puts the role on its map: its own figure and walk (RoleCommands.enter), then the others. */
	private void enter(Role role, Reply reply) {
		RoleCommands.enter(role, reply);
		Records others = new Records();
		int count = 0;
		for (Role r : present) {
			if (r != role && r.map.equals(role.map)) {
				others.string(r.name).value(Integer.parseInt(r.sprite)).value(face(r)).value(r.id).value(r.x).value(r.y);
				count++;
			}
		}
		for (Npc npc : npcs) {
			if (npc.map.equals(role.map)) {
				others.string(npc.name).value(120).value(0).value(npc.id).value(npc.x).value(npc.y);
				count++;
			}
		}
		if (count > 0) {
			reply.record(4, others.bytes());
		}
		if (face(role) != 0) {
			// record 7: the figure's place and the way it faces
			reply.record(7, new Records().value(role.id).value(role.x).value(role.y).value(0).value(0).value(face(role)).bytes());
		}
	}

	private int face(Role role) {
		Integer f = facing.get(role);
		return f == null ? 0 : f.intValue();
	}

	/** "#n": 1-16 as NpcSprite sends them; 7, 10, 13 and 16 only turn. */
	private void step(Role role, int n, Reply reply) {
		if (role == null) {
			return;
		}
		int dx = 0;
		int dy = 0;
		switch (n) {
		case 1: case 11: case 14: dy = -1; break;
		case 2: case 12: case 15: dy = 1; break;
		case 3: case 5: case 8: dx = -1; break;
		case 4: case 6: case 9: dx = 1; break;
		case 7: facing.put(role, 2); return;
		case 10: facing.put(role, 0); return;
		case 13: facing.put(role, 4); return;
		case 16: facing.put(role, 6); return;
		default: return;
		}
		MapData map = maps.get(role.map);
		int x = role.x + dx;
		int y = role.y + dy;
		if (map != null && map.walkable(x, y) && npcAt(role.map, x, y) == null) {
			role.x = x;
			role.y = y;
		} else {
			// not possible here: back to where the server has it
			reply.record(7, new Records().value(role.id).value(role.x).value(role.y).value(0).value(0).value(face(role)).bytes());
		}
	}

	/** "t l flag": the door under the role takes it to the other map. */
	private void door(Role role, String line, Reply reply) {
		MapData map = role == null ? null : maps.get(role.map);
		MapData.Trigger t = null;
		try {
			t = map == null ? null : map.trigger(role.x, role.y, Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1)));
		} catch (NumberFormatException e) {
		}
		if (t == null) {
			reply.text("<r>cnt");
			return;
		}
		role.map = t.map;
		role.x = t.toX;
		role.y = t.toY;
		facing.put(role, t.frame);
		enter(role, reply);
	}

	private void npcItem(Role role, String line, Reply reply) {
		String[] p = line.split(" ", 4);
		Npc npc = p.length > 2 ? npc(p[1]) : null;
		if (role == null || npc == null) {
			reply.text("<r>cnt");
			return;
		}
		String item = p[2];
		String page = "<pmg(g:b)>" + npc.name + "\u001d";
		if (item.equals("a")) {
			int n = talks.containsKey(role) ? talks.get(role).intValue() + 1 : 1;
			talks.put(role, n);
			String name = toldName.get(role);
			reply.text(page + (name == null
					? "\u5e74\u8f7b\u4eba\uff0c\u4f60\u53eb\u4ec0\u4e48\u540d\u5b57\uff1f"
					: name + "\uff0c\u53c8\u89c1\u9762\u4e86\u3002") + "\u8fd9\u662f\u6211\u4eec\u7b2c" + n + "\u6b21\u8bf4\u8bdd\u3002");
		} else if (item.equals("n")) {
			reply.text("<input(x:npc " + npc.id + " name )(8)>\u4f60\u53eb\u4ec0\u4e48\u540d\u5b57\uff1f");
		} else if (item.equals("name")) {
			String name = p.length > 3 ? p[3].trim() : "";
			if (name.length() == 0) {
				reply.text(page + "\u4f60\u4ec0\u4e48\u4e5f\u6ca1\u8bf4\u3002");
			} else {
				toldName.put(role, name);
				reply.text(page + "\u597d\uff0c" + name + "\uff0c\u6211\u8bb0\u4f4f\u4f60\u4e86\u3002");
			}
		} else {
			// "r", leave: the role may walk again
			reply.text("<r>cnt");
		}
	}

	/** The menus of the map keys: 1 (and the left soft key) personal, 0 (and the right one) system. */
	private static String keyMenu(String key) {
		if (key.equals("1")) {
			return "<menu(g:a)>\u4e2a\u4eba|[me]\u72b6\u6001|[\u001b<input(@)(64)(x:chat 1 a )>\u8bf4\u8bdd]\u8bf4\u8bdd|[\u001b<chview1]\u9891\u9053\u4e00|[\u001b<photo]\u4e0a\u4f20\u7167\u7247|[\u001cxy_flist]\u597d\u53cb";
		}
		if (key.equals("0")) {
			return "<menu(g:a)>\u7cfb\u7edf|[\u001b<chview0]\u5168\u90e8\u6d88\u606f|[\u001b<setting4]\u5e2e\u52a9";
		}
		return null;
	}

	/** "chat channel to text": to is "a" (everyone) or the id of the one spoken to. */
	private void chat(Role role, String line, Reply reply) {
		String[] p = line.split(" ", 4);
		if (role == null || p.length < 4 || p[1].length() != 1 || p[1].charAt(0) < '1' || p[1].charAt(0) > '9') {
			return;
		}
		String text = p[3].trim();
		if (text.length() == 0) {
			return;
		}
		if (!p[2].equals("a")) {
			Role to = null;
			for (Role r : present) {
				if (String.valueOf(r.id).equals(p[2])) {
					to = r;
				}
			}
			text = "\u5bf9" + (to == null ? p[2] : to.name) + "\u8bf4\uff1a" + text;
		}
		reply.text("<chat" + p[1] + "(" + role.name + "\u001f" + role.id + ")>" + text);
	}

	private Npc npc(String id) {
		for (Npc npc : npcs) {
			if (String.valueOf(npc.id).equals(id)) {
				return npc;
			}
		}
		return null;
	}

	private Npc npcAt(String map, int x, int y) {
		for (Npc npc : npcs) {
			if (npc.map.equals(map) && npc.x == x && npc.y == y) {
				return npc;
			}
		}
		return null;
	}
}
