package server;

/**
 * The postmaster, an NPC in town whose menu leads to the region map ("map show"),
 * the letters ("imget") and the dice board game ("fuweng"). Its figure is added after the
 * answers of "sel" and "t" (MapCommands) when the role is in town, and "o 1 1002" (walking into
 * it) gets its menu; other lines go on to the commands registered before.
 */
final class Postmaster {
	static final int ID = 1002;
	static final String MAP = "m1.sj";
	static final int X = 4;
	static final int Y = 5;

	private Postmaster() {
	}

	static void install(GameServer server) {
		final Command sel = server.register("sel", null);
		final Command door = server.register("t", null);
		final Command talk = server.register("o", null);
		Command entering = new Command() {
			public void run(Client client, String line, Reply reply) throws Exception {
				boolean entering = line.startsWith("sel");
				Role was = client.session.role;
				String from = was == null ? null : was.map;
				Command before = entering ? sel : door;
				if (before != null) {
					before.run(client, line, reply);
				}
				// a role put on the town map: by "sel", or by a door from another map
				Role role = client.session.role;
				if (role != null && MAP.equals(role.map) && (entering || !MAP.equals(from))) {
					reply.record(4, new Records().string("\u9a7f\u4e1e").value(120).value(0).value(ID).value(X).value(Y).bytes());
				}
			}
		};
		server.register("sel", entering);
		server.register("t", entering);
		server.register("o", new Command() {
			public void run(Client client, String line, Reply reply) throws Exception {
				Role role = client.session.role;
				if (!line.endsWith(" " + ID)) {
					if (talk != null) {
						talk.run(client, line, reply);
					}
				} else if (role != null && MAP.equals(role.map) && Math.abs(X - role.x) + Math.abs(Y - role.y) == 1) {
					reply.text("<menu(g:a)>\u9a7f\u4e1e|[map show]\u5730\u56fe|[imget]\u4fe1\u4ef6|[fuweng]\u5927\u5bcc\u7fc1|[npc "
							+ ID + " r]\u79bb\u5f00");
				} else {
					reply.text("<r>cnt");
				}
			}
		});
	}
}
