package server;

import java.util.HashMap;
import java.util.Map;

/**
 * The dice board game on the map. "fuweng" (an NPC menu item) lays a ring of 12 board
 * cells below the role (record 23 shows them as floor, record 29 sets their flags) and starts the
 * game: "<r>fu0 id,x,y" puts the
 * piece on the start cell, "<r>fu2 <msg>..." shows a text and lets the client roll. The client
 * rolls, moves the piece along the flags' direction bits (1 right, 2 left, 4 down, 8 up) and sends
 * "award <flag>" when it stops on a prize cell (flag bits 4-7: the cell number); "income" banks
 * the prizes won so far; "quitfuweng" ends the game: cells and flags are restored, "<r>fu1"
 * removes the dice and record 7 puts the role back where it stood.
 */
public final class DiceCommands {

	/** A game in progress: the ring's corner, the prize of each cell, the piece and the winnings. */
	public static final class Board {
		public final int left;
		public final int top;
		public final int[] prizes = new int[12];
		public int cell;
		/** Prizes won and not yet banked. */
		public int pot;
		/** Awards counted this game. */
		public int awards;

		Board(int left, int top) {
			this.left = left;
			this.top = top;
			for (int i = 1; i < 12; i++) {
				prizes[i] = 10 * (1 + (i * 7) % 5);
			}
		}

		/** Cell i of the ring, clockwise from the top left corner: {x, y, flag}. */
		public int[] cell(int i) {
			int x;
			int y;
			int dir;
			if (i < 3) {
				x = left + i;
				y = top;
				dir = 1;
			} else if (i < 6) {
				x = left + 3;
				y = top + i - 3;
				dir = 4;
			} else if (i < 9) {
				x = left + 9 - i;
				y = top + 3;
				dir = 2;
			} else {
				x = left;
				y = top + 12 - i;
				dir = 8;
			}
			return new int[] {x, y, i == 0 ? dir : dir | i << 4};
		}
	}

	/** Games in progress and the banked gold, by role. */
	public static final Map<Role, Board> boards = new HashMap<Role, Board>();
	public static final Map<Role, Integer> gold = new HashMap<Role, Integer>();

	private DiceCommands() {
	}

	static void install(final GameServer server) {
		server.register("fuweng", new Command() {
			public void run(Client client, String line, Reply reply) {
				Role role = client.session.role;
				if (role == null || boards.containsKey(role)) {
					reply.text("<r>cnt");
					return;
				}
				// the ring starts below the role and stays inside the map
				int left = role.x;
				int top = role.y + 1;
				byte[] map = server.maps.get(role.map);
				if (map != null && map.length > 20) {
					left = Math.max(0, Math.min(left, map[18] - 4));
					top = Math.max(0, Math.min(top, map[19] - 4));
				}
				Board board = new Board(left, top);
				boards.put(role, board);
				if (map != null && map.length > 20) {
					// record 23: the ring's cells show as floor (plain tile image 3) while the game lasts
					reply.record(23, tiles(board, map, true));
				}
				reply.record(29, flags(board, true));
				reply.text("<r>fu0 " + role.id + "," + left + "," + top);
				reply.text("<r>fu2 <msg>\u5927\u5bcc\u7fc1\u5f00\u59cb\uff01\u63b7\u9ab0\u5b50\u8d70\u5230\u6709\u5956\u7684\u683c\u5b50\u3002");
			}
		});
		server.register("award", new Command() {
			public void run(Client client, String line, Reply reply) {
				Board board = boards.get(client.session.role);
				if (board == null) {
					return;
				}
				int flag = Integer.parseInt(line.substring(6).trim());
				int i = flag >> 4;
				if (i <= 0 || i >= 12 || board.cell(i)[2] != flag) {
					reply.text("<r>fu2 <msg>\u8fd9\u91cc\u6ca1\u6709\u5956\u54c1\u3002");
					return;
				}
				board.cell = i;
				board.pot += board.prizes[i];
				board.awards++;
				reply.text("<r>fu2 <msg>\u7b2c" + i + "\u683c\uff1a\u83b7\u5f97" + board.prizes[i] + "\u4e24\uff0c\u672a\u6536\u76ca\u5171"
						+ board.pot + "\u4e24\u3002");
			}
		});
		server.register("income", new Command() {
			public void run(Client client, String line, Reply reply) {
				Role role = client.session.role;
				Board board = boards.get(role);
				if (board == null) {
					return;
				}
				int banked = bank(role, board);
				reply.text("<r>fu2 <msg>\u6536\u76ca" + banked + "\u4e24\uff0c\u73b0\u6709" + gold.get(role) + "\u4e24\u3002");
			}
		});
		server.register("quitfuweng", new Command() {
			public void run(Client client, String line, Reply reply) {
				Role role = client.session.role;
				Board board = boards.remove(role);
				if (board == null) {
					return;
				}
				int banked = bank(role, board);
				byte[] map = server.maps.get(role.map);
				if (map != null && map.length > 20) {
					reply.record(23, tiles(board, map, false));
				}
				reply.record(29, flags(board, false));
				reply.text("<r>fu1");
				reply.text("<r>cnt");
				reply.record(7, new Records().value(role.id).value(role.x).value(role.y).value(0).value(0).value(0).bytes());
				// the view centres on the figure again and redraws the map
				reply.text("<r>walk " + role.id);
				reply.text("<msg>\u79bb\u5f00\u5927\u5bcc\u7fc1\uff0c\u6536\u76ca" + banked + "\u4e24\uff0c\u73b0\u6709" + gold.get(role) + "\u4e24\u3002");
			}
		});
	}

	private static int bank(Role role, Board board) {
		int banked = board.pot;
		Integer had = gold.get(role);
		gold.put(role, (had == null ? 0 : had) + banked);
		board.pot = 0;
		return banked;
	}

	/** Record 23: col, row and the first two bytes of each ring cell: floor, or the map file's own. */
	private static byte[] tiles(Board board, byte[] map, boolean floor) {
		Records records = new Records();
		for (int i = 0; i < 12; i++) {
			int[] c = board.cell(i);
			int at = 20 + (c[1] * map[18] + c[0]) * 4;
			records.value(c[0]).value(c[1]).value(floor ? 15 : map[at] & 0xFF).value(floor ? 3 : map[at + 1] & 0xFF);
		}
		return records.bytes();
	}

	/** Record 29: col, row, flag of each cell; cleared flags are 0. */
	private static byte[] flags(Board board, boolean set) {
		Records records = new Records();
		for (int i = 0; i < 12; i++) {
			int[] c = board.cell(i);
			records.value(c[0]).value(c[1]).value(set ? c[2] : 0);
		}
		return records.bytes();
	}
}
