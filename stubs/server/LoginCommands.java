package server;

/**
 * The log-in packet: "new" or "usr 0x1F pwd 0x1E ds", then the version line, "#maps 60 ...",
 * "#chs ...". The answer is the role list LoginScreen3 reads.
 */
final class LoginCommands {
	private LoginCommands() {
	}

	static void install(final GameServer server) {
		server.register("login", new Command() {
			public void run(Client client, String line, Reply reply) {
				Session session = client.session;
				Account account;
				if (line.equals("new")) {
					// a made-up account; a user name starting with 0x1F marks one the player did
					// not choose (LoginScreen3.hasUser). The world stores "<cache:key>value".
					String user = "\u001f" + server.nextAccount++;
					while (server.accounts.containsKey(user)) {
						user = "\u001f" + server.nextAccount++;
					}
					account = new Account(user, String.valueOf(100000 + (user.hashCode() & 0x7FFFF) % 900000));
					server.accounts.put(user, account);
					reply.text("<cache:usr>" + account.user);
					reply.text("<cache:pwd>" + account.password);
				} else {
					String credentials = line.substring(0, line.length() - "\u001eds".length());
					int split = credentials.lastIndexOf('\u001f');
					String user = credentials.substring(0, split);
					String password = credentials.substring(split + 1);
					account = server.accounts.get(user);
					if (account == null) {
						// accounts are made on the game's site; the stand-in takes a first log-in
						account = new Account(user, password);
						server.accounts.put(user, account);
					} else if (!account.password.equals(password)) {
						session.account = null;
						session.role = null;
						reply.text("<pmg>\u5e10\u53f7\u6216\u5bc6\u7801\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002");
						reply.text("<logon");
						return;
					}
				}
				account.logins.add(line);
				session.account = account;
				session.role = null;
				reply.text(roleList(account));
			}
		});
		server.register("version", new Command() {
			public void run(Client client, String line, Reply reply) {
				client.session.version = line;
			}
		});
		server.register("#maps", new Command() {
			public void run(Client client, String line, Reply reply) {
				names(line, client.session.cachedMaps);
			}
		});
		server.register("#chs", new Command() {
			public void run(Client client, String line, Reply reply) {
				names(line, client.session.cachedSprites);
			}
		});
	}

	/** "<r>charset|[1]91:name|[2]95:name": slot number, sex sprite and name of each role. */
	static String roleList(Account account) {
		StringBuilder list = new StringBuilder("<r>charset");
		for (int i = 0; i < account.roles.size(); i++) {
			Role role = account.roles.get(i);
			list.append("|[").append(i + 1).append(']').append(role.sprite).append(':').append(role.name);
		}
		return list.toString();
	}

	/** The comma list after "#maps 60 " or "#chs ". */
	private static void names(String line, java.util.List<String> into) {
		into.clear();
		String rest = line.replaceFirst("^#\\w+( 60)? ?", "");
		for (String name : rest.split(",")) {
			if (name.length() > 0) {
				into.add(name);
			}
		}
	}
}
