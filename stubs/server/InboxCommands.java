package server;

import java.util.ArrayList;
import java.util.List;

/**
 * Private messages. A message waits in the receiver's Role.inbox as the line MessageInbox3 reads,
 * "<imold(im:time 0x1D sender 0x1D description 0x1D extra)>text", until it is handed over: at
 * once when the receiver is online, else when it enters the world ("sel") or asks ("imget").
 * "imget": the waiting messages, then "<imshow" (MessageInbox3 opens the sender list).
 * "im name say text": a message (or a reply) from the sender's role to the role of that name.
 * "cache xy_flist": the friends list, the other roles by name; an item opens the prompt MessageInbox3 opens
 * for a conversation, sending its line to the server. It is answered as a plain menu, so the
 * client asks again each time.
 */
public final class InboxCommands {
	/** The time ids of the messages; MessageInbox3 keeps one message per sender and id. */
	private static long nextTime = System.currentTimeMillis() / 1000;

	private InboxCommands() {
	}

	static void install(final GameServer server) {
		// entering the world ("sel") also hands over what waited while the player was away
		final Command sel = server.register("sel", null);
		server.register("sel", new Command() {
			public void run(Client client, String line, Reply reply) throws Exception {
				if (sel != null) {
					sel.run(client, line, reply);
				}
				Role role = client.session.role;
				if (role != null && !role.inbox.isEmpty()) {
					handOver(role, reply);
					reply.text("<msg>\u60a8\u6709\u65b0\u7684\u79c1\u804a\u6d88\u606f\uff0c\u8bf7\u5230\u9a7f\u4e1e\u5904\u67e5\u770b\u3002");
				}
			}
		});
		server.register("imget", new Command() {
			public void run(Client client, String line, Reply reply) {
				Role role = client.session.role;
				if (role != null) {
					handOver(role, reply);
				}
				// the keys are free again after the NPC's menu
				reply.text("<r>cnt");
				reply.text("<imshow");
			}
		});
		final Command cache = server.register("cache", null);
		server.register("cache", new Command() {
			public void run(Client client, String line, Reply reply) throws Exception {
				Role me = client.session.role;
				if (me == null || !line.equals("cache xy_flist")) {
					if (cache != null) {
						cache.run(client, line, reply);
					}
					return;
				}
				StringBuilder menu = new StringBuilder("<menu(g:X)>\u597d\u53cb\u5217\u8868");
				for (Account account : server.accounts.values()) {
					for (Role role : account.roles) {
						if (role != me) {
							menu.append("|[\u001b<input(@)(64)(x:im ").append(role.name)
									.append(" say )>\u4f60\u8981\u8bf4\u4ec0\u4e48\uff1f(\u7a7a\u8f93\u5165\u8fd4\u56de)]")
									.append(role.name);
						}
					}
				}
				reply.text(menu.toString());
			}
		});
		server.register("im", new Command() {
			public void run(Client client, String line, Reply reply) throws Exception {
				Role from = client.session.role;
				int say = line.indexOf(" say ");
				// an empty text is the prompt's way back
				if (from == null || say < 0 || say + 5 >= line.length()) {
					return;
				}
				String name = line.substring(3, say);
				Role to = roleNamed(server, name);
				if (to == null) {
					reply.text("<msg>\u6ca1\u6709\u540d\u53eb" + name + "\u7684\u73a9\u5bb6\u3002");
					return;
				}
				send(server, from, to, line.substring(say + 5));
				reply.text("<msg>\u5df2\u53d1\u9001\u7ed9" + name + "\u3002");
			}
		});
	}

	/** Puts a message in the receiver's inbox and hands it over if the receiver is online. */
	public static void send(GameServer server, Role from, Role to, String text) throws java.io.IOException {
		synchronized (server) {
			String sex = "95".equals(from.sprite) ? "\u5973" : "\u7537";
			// the list shows the description and [extra]: the sender's name and sex
			to.inbox.add("<imold(im:" + (++nextTime) + "\u001d" + from.name + "\u001d" + from.name + "\u001d" + sex + ")>" + text);
			for (Client client : online(server)) {
				if (client.session != null && client.session.role == to && client.session.client == client) {
					Reply reply = new Reply();
					handOver(to, reply);
					reply.text("<msg>" + from.name + "\u7ed9\u60a8\u53d1\u6765\u4e86\u79c1\u804a\u6d88\u606f\u3002");
					client.push(reply);
					return;
				}
			}
		}
	}

	public static Role roleNamed(GameServer server, String name) {
		synchronized (server) {
			for (Account account : server.accounts.values()) {
				for (Role role : account.roles) {
					if (role.name.equals(name)) {
						return role;
					}
				}
			}
			return null;
		}
	}

	private static void handOver(Role role, Reply reply) {
		for (String message : role.inbox) {
			reply.text(message);
		}
		role.inbox.clear();
	}

	/** The connections of this server (each is a thread of its own). */
	private static List<Client> online(GameServer server) {
		List<Client> clients = new ArrayList<Client>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof Client && ((Client) thread).server == server && thread.isAlive()) {
				clients.add((Client) thread);
			}
		}
		return clients;
	}
}
