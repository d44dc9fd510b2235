package server;

/**
 * Roles: "<create>sprite:name", "del n", "sel n" (n counts from 1), and the files the client asks
 * for once in the world: "#map 60 name", "#ch 60 name".
 */
final class RoleCommands {
	private RoleCommands() {
	}

	static void install(final GameServer server) {
		server.register("<create>", new Command() {
			public void run(Client client, String line, Reply reply) {
				Account account = client.session.account;
				if (account == null) {
					reply.text("<logon");
					return;
				}
				String rest = line.substring("<create>".length());
				int colon = rest.indexOf(':');
				String sprite = colon < 0 ? "" : rest.substring(0, colon);
				String name = colon < 0 ? "" : rest.substring(colon + 1).trim();
				String problem = null;
				if (!sprite.matches("\\d+")) {
					problem = "\u8bf7\u9009\u62e9\u89d2\u8272\u6027\u522b\u3002";
				} else if (name.length() < 1 || name.length() > 8) {
					problem = "\u89d2\u8272\u540d\u5b57\u957f\u5ea6\u4e0d\u5bf9\u3002";
				} else if (account.roles.size() >= 3) {
					problem = "\u89d2\u8272\u5df2\u6ee1\u3002";
				} else if (taken(server, name)) {
					problem = "\u8fd9\u4e2a\u540d\u5b57\u5df2\u88ab\u4f7f\u7528\u3002";
				}
				if (problem != null) {
					reply.text("<pmg>" + problem);
					reply.text("<r>create");
					return;
				}
				account.roles.add(new Role(server.nextRole++, name, sprite));
				reply.text(LoginCommands.roleList(account));
			}
		});
		server.register("del", new Command() {
			public void run(Client client, String line, Reply reply) {
				Account account = client.session.account;
				int n = slot(line, account);
				if (n >= 0) {
					Role role = account.roles.remove(n);
					if (role == client.session.role) {
						client.session.role = null;
					}
				}
				if (account != null) {
					reply.text(LoginCommands.roleList(account));
				}
			}
		});
		server.register("sel", new Command() {
			public void run(Client client, String line, Reply reply) {
				Account account = client.session.account;
				int n = slot(line, account);
				if (n < 0) {
					if (account != null) {
						reply.text(LoginCommands.roleList(account));
					}
					return;
				}
				Role role = account.roles.get(n);
				client.session.role = role;
				enter(role, reply);
			}
		});
		server.register("#map", new Command() {
			public void run(Client client, String line, Reply reply) {
				String name = line.substring(line.lastIndexOf(' ') + 1);
				byte[] data = server.maps.get(name);
				if (data != null) {
					reply.map(name, data);
				} else {
					server.log("   no map file " + name);
				}
			}
		});
		server.register("#ch", new Command() {
			public void run(Client client, String line, Reply reply) {
				String name = line.substring(line.lastIndexOf(' ') + 1);
				byte[] data = server.sprites.get(name);
				if (data != null) {
					reply.sprite(name, data);
				} else {
					server.log("   no sprite " + name);
				}
			}
		});
	}

	/**
	 * What puts a role on its map: record 1 names the map (GameMap2 asks "#map 60 name" unless
	 * cached; the world switches to GameMap2 on the first record), record 4 adds the role's figure
	 * (name, sprite, frame, id, x, y), and "<r>walk id" makes it the one the keys move.
	 */
	static void enter(Role role, Reply reply) {
		reply.record(1, new Records().string(role.map).bytes());
		reply.record(4, new Records().string(role.name).value(Integer.parseInt(role.sprite)).value(0)
				.value(role.id).value(role.x).value(role.y).bytes());
		reply.text("<r>walk " + role.id);
	}

	/** The 0-based role index of "sel n"/"del n", or -1. */
	private static int slot(String line, Account account) {
		if (account == null) {
			return -1;
		}
		try {
			int n = Integer.parseInt(line.substring(line.indexOf(' ') + 1).trim()) - 1;
			return n >= 0 && n < account.roles.size() ? n : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static boolean taken(GameServer server, String name) {
		for (Account a : server.accounts.values()) {
			for (Role r : a.roles) {
				if (r.name.equals(name)) {
					return true;
				}
			}
		}
		return false;
	}
}
