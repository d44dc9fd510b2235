package server;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The region map. The region's places are the server's map files (and the role's own
 * map), four to a row. "map show" sends "<rmap region,current id,65535,hex data|[move]..."
 * that the world turns into MapScreen3 (the data in the layout MapScreen3.load reads); its menu's
 * prefix makes the item "map move", which MapScreen3 sends as "map move region id": this moves
 * the role to that place's map with the same records as entering the world, then sends the region
 * map again with the new place marked.
 */
public final class RegionCommands {
	public static final String REGION = "\u4e1c\u4eac";

	private RegionCommands() {
	}

	static void install(final GameServer server) {
		// travel enters the role on its new map the way "sel" does (with the figures there)
		final Command sel = server.register("sel", null);
		server.register("sel", sel);
		server.register("map", new Command() {
			public void run(Client client, String line, Reply reply) throws Exception {
				Role role = client.session.role;
				if (role == null) {
					return;
				}
				String[] words = line.split(" ");
				List<String> places = places(server, role);
				if (words.length == 4 && words[1].equals("move") && words[2].equals(REGION)) {
					int id = Integer.parseInt(words[3]);
					if (id < 1 || id > places.size()) {
						reply.text("<pmg>\u6ca1\u6709\u8fd9\u4e2a\u5730\u65b9\u3002");
						return;
					}
					String map = places.get(id - 1);
					if (map.equals(role.map)) {
						reply.text("<msg>\u60a8\u5c31\u5728" + label(map) + "\u3002");
						return;
					}
					role.map = map;
					land(role, server.maps.get(map));
					sel.run(client, "sel " + (client.session.account.roles.indexOf(role) + 1), reply);
					reply.text(regionMap(places, role));
					reply.text("<msg>\u60a8\u6765\u5230\u4e86" + label(map) + "\u3002");
				} else if (words.length == 2 && words[1].equals("show")) {
					reply.text("<r>cnt");
					reply.text(regionMap(places, role));
				}
			}
		});
	}

	/** Puts the role on the passable cell of the map file nearest to where it stood. */
	static void land(Role role, byte[] file) {
		if (file == null || file.length < 20) {
			return;
		}
		int cols = file[18];
		int rows = file[19];
		int best = Integer.MAX_VALUE;
		int x0 = role.x;
		int y0 = role.y;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				int d = Math.abs(x - x0) + Math.abs(y - y0);
				// the cell's last byte holds its pass bits
				if (file[20 + (y * cols + x) * 4 + 3] != 0 && d < best) {
					best = d;
					role.x = x;
					role.y = y;
				}
			}
		}
	}

	/** The places: every map file the server has, and the role's own map. */
	static List<String> places(GameServer server, Role role) {
		TreeSet<String> names = new TreeSet<String>(server.maps.keySet());
		names.add(role.map);
		return new ArrayList<String>(names);
	}

	static String label(String map) {
		int dot = map.indexOf('.');
		return dot < 0 ? map : map.substring(0, dot);
	}

	/** The world's "<rmap" line; place ids count from 1, the role's place is the target. */
	static String regionMap(List<String> places, Role role) {
		int current = places.indexOf(role.map) + 1;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(0);
		data.write(0);
		data.write(places.size());
		data.write(places.size() - 1);
		byte[] title = Reply.utf8(REGION);
		data.write(title, 0, title.length);
		data.write(0);
		for (int i = 0; i < places.size(); i++) {
			int x = (i % 4) * 2;
			int y = (i / 4) * 2;
			// flag 1 draws the arrow on the role's place; type 1 is its colour, 2 the others'
			boolean here = i + 1 == current;
			data.write(x | y << 4);
			data.write(here ? 1 << 4 | 1 : 2);
			data.write((i + 1) & 0xFF);
			data.write((i + 1) >> 8);
			byte[] label = Reply.utf8(label(places.get(i)));
			data.write(label, 0, label.length);
			data.write(0);
		}
		// a link from each place to the next
		for (int i = 0; i + 1 < places.size(); i++) {
			data.write((i % 4) * 2 | ((i / 4) * 2) << 4);
			data.write(((i + 1) % 4) * 2 | (((i + 1) / 4) * 2) << 4);
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : data.toByteArray()) {
			hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
		}
		return "<rmap " + REGION + "," + current + ",65535," + hex + "|[move]\u524d\u5f80";
	}
}
