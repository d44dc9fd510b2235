package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Battles, the pet's turn, auto battle and skill presets. "kill", which the client sends when a
 * monster meets it on the map, starts a fight; the server keeps every fighter's hit points and
 * answers each round's commands with the "<r>act..." lines BattleScreen plays.
 *
 * Client lines: "attack id", "skill n [id]", "item n [id]", "escape" for the player; "peta id",
 * "pets n [id]", "pete" for the pet. A command without a target gets "<r>select<type> ..." back
 * (the client picks the target); a target of 20 means any (the skill presets). "eft": the client
 * has played the round; "f9": auto battle on/off; "f3": the fighters' state; "cache f1"/"cache f7":
 * the menus of the quick keys 1 and 7 in battle.
 *
 * A round is played once the client has played the last one and every own fighter has a command;
 * with auto battle on, a missing command is the last preset or a plain attack. The first battle
 * won by a role without a pet tames the last monster beaten: it fights beside the role from then on.
 */
final class BattleCommands {

	/** One fighter. Side 0 is the player's, side 1 the monsters'. */
	static final class Fighter {
		final int id;
		final String name;
		final String sprite;
		final int side;
		final int power;
		int hp;
		int maxHp;
		int mp;
		int maxMp;
		/** Withdrawn from the fight (a pet sent back). */
		boolean out;

		Fighter(int id, String name, String sprite, int side, int hp, int mp, int power) {
			this.id = id;
			this.name = name;
			this.sprite = sprite;
			this.side = side;
			this.hp = this.maxHp = hp;
			this.mp = this.maxMp = mp;
			this.power = power;
		}

		boolean fighting() {
			return hp > 0 && !out;
		}

		/** The client's bars run from 0 to 100. */
		String bars() {
			return id + "," + (hp * 100 / maxHp) + "," + (maxMp == 0 ? 0 : mp * 100 / maxMp);
		}
	}

	/** What a role keeps between battles. */
	static final class Keep {
		Fighter pet;
		boolean auto;
		int mp = 60;
		int potions = 3;
		String playerPreset = "attack 20";
		String petPreset = "peta 20";
		Battle battle;
	}

	static final class Battle {
		final List<Fighter> fighters = new ArrayList<Fighter>();
		Fighter player;
		Fighter pet;
		/** The client shows the pet's menu ("<r>ownpet1"): a round waits for the pet's command too. */
		boolean petTurn;
		/** The client has played the last round. */
		boolean ready = true;
		String playerCommand;
		String petCommand;
		int round;
		/** Null while fighting, else "win", "lose" or "escape". */
		String outcome;
		Fighter lastBeaten;
	}

	// name, sprite, hit points, power
	private static final String[][] MONSTERS = {{"\u91ce\u72fc", "66", "30", "6"}, {"\u5c71\u732b", "66", "24", "5"}};
	// skills: name, mp, target type (1 a monster, 0 one of ours), animation
	private static final String[][] SKILLS = {{"\u706b\u7403\u672f", "10", "1", "fire"}, {"\u51b0\u7bad\u672f", "6", "1", "ice"},
			{"\u6cbb\u7597\u672f", "8", "0", "heal"}};
	private static final String[] PET_SKILLS = {"\u6495\u54ac", "\u8214\u4f24"};
	private static final String POTION = "\u91d1\u521b\u836f";

	/** The maps where monsters roam (the town's field), and one chance in ENCOUNTER a step. */
	private static final String[] WILD = {"m2.sj"};
	private static final int ENCOUNTER = 3;
	/** Steps a role takes on such a map before a monster may meet it (none at the door). */
	private static final int GRACE = 3;

	private final Map<Role, Keep> keeps = new HashMap<Role, Keep>();
	/** Steps since the role came onto a map where monsters roam. */
	private final Map<Role, Integer> steps = new HashMap<Role, Integer>();
	/** "sel" (the map's, with the monsters added): puts a role on its map with everyone there. */
	private Command enter;

	private BattleCommands() {
	}

	/** After the map's commands: "sel" and "t" (a door) keep their answers, plus the monsters. */
	static void install(GameServer server) {
		final BattleCommands b = new BattleCommands();
		b.enter = b.wild(server, "sel");
		b.wild(server, "t");
		for (int i = 1; i <= 16; i++) {
			b.counted(server, "#" + i);
		}
		server.register("kill", new Command() {
			public void run(Client client, String line, Reply reply) {
				Role role = client.session.role;
				Integer n = role == null ? null : b.steps.get(role);
				if (n == null || n.intValue() < GRACE) {
					// no monster here: the client may walk on
					if (role != null) {
						reply.text("<r>walk " + role.id);
					}
					reply.text("<r>cnt");
					return;
				}
				b.start(role, reply);
			}
		});
		Command fight = new Command() {
			public void run(Client client, String line, Reply reply) {
				b.command(client.session.role, line, reply);
			}
		};
		String[] keys = {"attack", "skill", "item", "escape", "peta", "pets", "pete"};
		for (int i = 0; i < keys.length; i++) {
			server.register(keys[i], fight);
		}
		server.register("eft", new Command() {
			public void run(Client client, String line, Reply reply) throws Exception {
				b.played(client, reply);
			}
		});
		server.register("f9", new Command() {
			public void run(Client client, String line, Reply reply) {
				b.toggleAuto(client.session.role, reply);
			}
		});
		server.register("f3", new Command() {
			public void run(Client client, String line, Reply reply) {
				b.state(client.session.role, reply);
			}
		});
		// the battle's quick keys 1 and 7 ask for menus "f1" and "f7" ("cache f1"); the client keeps them
		final Command[] cache = new Command[1];
		cache[0] = server.register("cache", new Command() {
			public void run(Client client, String line, Reply reply) throws Exception {
				String key = line.substring(line.indexOf(' ') + 1).trim();
				if (key.equals("f1")) {
					reply.text("<cache:f1><menu(g:z)>\u6218\u6597|[f3]\u6218\u51b5|[f9]\u81ea\u52a8\u6218\u6597");
				} else if (key.equals("f7")) {
					reply.text("<cache:f7><menu(g:z)>\u67e5\u770b|[f3]\u6218\u51b5");
				} else if (cache[0] != null) {
					cache[0].run(client, line, reply);
				}
			}
		});
	}

	/** Wraps the command of that key: where monsters roam its answer also says so. */
	private Command wild(GameServer server, String key) {
		final Command[] inner = new Command[1];
		Command wrapper = new Command() {
			public void run(Client client, String line, Reply reply) throws Exception {
				if (inner[0] != null) {
					inner[0].run(client, line, reply);
				}
				Role role = client.session.role;
				if (role != null) {
					// on a map the role fights no more (a fight cut off by a new log-in ends here)
					keep(role).battle = null;
					steps.remove(role);
					if (wild(role)) {
						// GameMap2 sends "kill" on a step with a chance of one in this
						reply.text("<r>monster " + ENCOUNTER);
						steps.put(role, 0);
					}
				}
			}
		};
		inner[0] = server.register(key, wrapper);
		return wrapper;
	}

	/** Wraps a step command: counts the steps on a map where monsters roam. */
	private void counted(GameServer server, String key) {
		final Command[] inner = new Command[1];
		inner[0] = server.register(key, new Command() {
			public void run(Client client, String line, Reply reply) throws Exception {
				if (inner[0] != null) {
					inner[0].run(client, line, reply);
				}
				Role role = client.session.role;
				Integer n = role == null ? null : steps.get(role);
				if (n != null && wild(role)) {
					steps.put(role, n.intValue() + 1);
				}
			}
		});
	}

	private static boolean wild(Role role) {
		for (int i = 0; i < WILD.length; i++) {
			if (WILD[i].equals(role.map)) {
				return true;
			}
		}
		return false;
	}

	Keep keep(Role role) {
		Keep k = keeps.get(role);
		if (k == null) {
			k = new Keep();
			keeps.put(role, k);
		}
		return k;
	}

	/** The battle a role is in, or null. */
	Battle battle(Role role) {
		return role == null ? null : keep(role).battle;
	}

	/**
	 * Lists the fighters to the client: GameMap2 switches to BattleScreen on "<r>combat". The
	 * client asks from its map only, so a fight the server still holds is an old one: it is dropped.
	 */
	void start(Role role, Reply reply) {
		Keep k = keep(role);
		Battle battle = new Battle();
		k.battle = battle;
		battle.player = new Fighter(role.id, role.name, role.sprite, 0, role.maxHp, 60, 14);
		battle.player.hp = Math.max(1, role.hp);
		battle.player.mp = k.mp;
		battle.fighters.add(battle.player);
		if (k.pet != null) {
			k.pet.hp = k.pet.maxHp;
			k.pet.out = false;
			battle.pet = k.pet;
			battle.petTurn = true;
			battle.fighters.add(k.pet);
		}
		for (int i = 0; i < MONSTERS.length; i++) {
			String[] m = MONSTERS[i];
			battle.fighters.add(new Fighter(2001 + i, m[0], m[1], 1, Integer.parseInt(m[2]), 0, Integer.parseInt(m[3])));
		}
		reply.text("<r>combat " + role.id);
		StringBuilder names = new StringBuilder();
		int enemies = MONSTERS.length;
		int slot = 0;
		for (Fighter f : battle.fighters) {
			// the pet's name starts with ':' and it stands beside its master's slot
			String name = f == battle.pet ? ":" + f.name : f.name;
			int count = f.side == 0 ? 1 : enemies;
			int place = f.side == 0 ? 1 : ++slot;
			reply.text("<r>person " + f.side + count + place + ", " + name + "," + f.sprite + "," + f.bars() + ",0");
			if (f.side == 1) {
				names.append(names.length() > 0 ? "\u3001" : "").append(f.name);
			}
		}
		StringBuilder skills = new StringBuilder();
		for (int i = 0; i < SKILLS.length; i++) {
			skills.append(i > 0 ? "|" : "").append("[skill ").append(i).append(']').append(SKILLS[i][0]).append(' ').append(SKILLS[i][1]);
		}
		reply.text("<r>skill " + skills);
		reply.text(items(k));
		reply.text("<r>ownpet" + (battle.pet != null ? 1 : 0));
		if (battle.pet != null) {
			reply.text("<r>pets[pets 0]" + PET_SKILLS[0] + "|[pets 1]" + PET_SKILLS[1]);
		}
		reply.text("<r>fight");
		// key 7 in battle: the text after the comma of the first label is its menu's key
		reply.text("<keys>\u67e5\u770b,f7");
		// the notice also takes the client's progress bar away
		reply.text("<msg>\u9047\u5230\u4e86" + names + "\uff01");
		if (k.auto) {
			play(k, reply);
		}
	}

	/** A command of the player or the pet; one without a target asks the client for one. */
	void command(Role role, String line, Reply reply) {
		Battle battle = battle(role);
		if (battle == null || battle.outcome != null) {
			return;
		}
		Keep k = keep(role);
		String[] w = line.split(" ");
		boolean pet = w[0].startsWith("pet");
		if (w[0].equals("skill") || w[0].equals("item") || w[0].equals("pets")) {
			int n = number(w, 1);
			if (w.length < 3) {
				select(k, w[0], n, reply);
				return;
			}
		}
		if (w.length > 1 && w[w.length - 1].equals("20")) {
			// the skill presets: kept for auto battle
			if (pet) {
				k.petPreset = line;
			} else {
				k.playerPreset = line;
			}
		}
		if (pet) {
			battle.petCommand = line;
		} else {
			battle.playerCommand = line;
		}
		play(k, reply);
	}

	/** The target type the client picks for a skill or item: "<r>select<type> <payload>". */
	private void select(Keep k, String what, int n, Reply reply) {
		Battle battle = k.battle;
		if (what.equals("pets") ? battle.pet == null || n < 0 || n > 1 : what.equals("skill") && (n < 0 || n >= SKILLS.length)) {
			// no such skill: the menu again
			reply.text("<msg>\u6ca1\u6709\u8fd9\u4e2a\u6280\u80fd");
			reply.text("<r>fmenu");
			return;
		}
		if (what.equals("skill")) {
			if (battle.player.mp < Integer.parseInt(SKILLS[n][1])) {
				reply.text("<msg>\u5185\u529b\u4e0d\u8db3");
				reply.text("<r>fmenu");
				return;
			}
			reply.text("<r>select" + SKILLS[n][2] + " skill " + n);
		} else if (what.equals("item")) {
			if (k.potions <= 0) {
				reply.text("<msg>" + POTION + "\u5df2\u7ecf\u7528\u5b8c");
				reply.text("<r>fmenu");
				return;
			}
			reply.text("<r>select0 item " + n);
		} else if (n == 0) {
			reply.text("<r>select1 pets 0");
		} else {
			// type 2 needs no target: the payload goes back as it is
			reply.text("<r>select2 pets 1 " + battle.pet.id);
		}
		reply.text("<msg>\u8bf7\u9009\u62e9\u76ee\u6807");
	}

	/** "eft": the round has been played; at the end of the fight the role goes back to its map. */
	void played(Client client, Reply reply) throws Exception {
		Role role = client.session.role;
		Keep k = role == null ? null : keep(role);
		Battle battle = k == null ? null : k.battle;
		if (battle == null) {
			return;
		}
		if (battle.outcome == null) {
			battle.ready = true;
			play(k, reply);
			return;
		}
		k.battle = null;
		k.mp = battle.player.mp;
		// a role beaten comes to with half its hit points
		role.hp = battle.outcome.equals("lose") ? role.maxHp / 2 : battle.player.hp;
		// back on the map as at the entry: the role, the others there, and its monsters
		enter.run(client, "sel " + (client.session.account.roles.indexOf(role) + 1), reply);
		if (battle.outcome.equals("win")) {
			reply.text("<msg>\u6218\u6597\u80dc\u5229\uff01");
			if (k.pet == null && battle.lastBeaten != null) {
				Fighter beaten = battle.lastBeaten;
				k.pet = new Fighter(1000 + role.id, beaten.name, beaten.sprite, 0, beaten.maxHp + 10, 30, beaten.power + 4);
				reply.text("<msg>" + beaten.name + "\u613f\u610f\u8ddf\u968f\u4f60\uff0c\u6210\u4e86\u4f60\u7684\u5ba0\u7269\u3002");
			}
		} else if (battle.outcome.equals("lose")) {
			reply.text("<msg>\u4f60\u88ab\u6253\u8d25\u4e86\u3002");
		} else {
			reply.text("<msg>\u4f60\u9003\u79bb\u4e86\u6218\u6597\u3002");
		}
	}

	void toggleAuto(Role role, Reply reply) {
		if (role == null) {
			return;
		}
		Keep k = keep(role);
		k.auto = !k.auto;
		reply.text("<r>auto " + (k.auto ? 1 : 0));
		if (k.battle != null) {
			play(k, reply);
		}
	}

	void state(Role role, Reply reply) {
		Battle battle = battle(role);
		if (battle == null) {
			return;
		}
		StringBuilder page = new StringBuilder("<pmg>\u6218\u51b5\u001d");
		for (Fighter f : battle.fighters) {
			page.append(f.name).append(" \u6c14\u8840").append(f.hp).append('/').append(f.maxHp);
			if (f.maxMp > 0) {
				page.append(" \u5185\u529b").append(f.mp).append('/').append(f.maxMp);
			}
			page.append('\u001a');
		}
		reply.text(page.toString());
	}

	/** Plays a round when the client is ready and every own fighter has its command. */
	private void play(Keep k, Reply reply) {
		Battle battle = k.battle;
		if (battle == null || !battle.ready || battle.outcome != null) {
			return;
		}
		if (k.auto) {
			if (battle.playerCommand == null) {
				battle.playerCommand = k.playerPreset;
			}
			if (battle.petTurn && battle.petCommand == null) {
				battle.petCommand = k.petPreset;
			}
		}
		if (battle.playerCommand == null || (battle.petTurn && battle.petCommand == null)) {
			return;
		}
		battle.round++;
		battle.ready = false;
		List<String> acts = new ArrayList<String>();
		int t = 0;
		t = act(battle, k, battle.player, battle.playerCommand, acts, t);
		if (battle.pet != null && battle.pet.fighting() && battle.outcome == null && alive(battle, 1) > 0) {
			t = act(battle, k, battle.pet, battle.petCommand, acts, t);
		}
		battle.playerCommand = null;
		battle.petCommand = null;
		if (battle.outcome == null && alive(battle, 1) == 0) {
			battle.outcome = "win";
		}
		if (battle.outcome == null) {
			int n = 0;
			for (Fighter enemy : battle.fighters) {
				if (enemy.side != 1 || !enemy.fighting()) {
					continue;
				}
				List<Fighter> ours = fighting(battle, 0);
				if (ours.isEmpty()) {
					break;
				}
				Fighter target = ours.get((battle.round + n++) % ours.size());
				t = hit(battle, enemy, target, enemy.power + battle.round % 3, acts, t);
			}
			if (!battle.player.fighting()) {
				battle.outcome = "lose";
			}
		}
		for (String a : acts) {
			reply.text(a);
		}
		for (Fighter f : battle.fighters) {
			reply.text("<r>lm " + f.bars());
		}
		reply.text(items(k));
		if (battle.petTurn && !battle.pet.fighting()) {
			// the pet is down: no pet menu from now on
			battle.petTurn = false;
			reply.text("<r>ownpet0");
		}
		if (battle.outcome != null) {
			reply.text("<r>endfight");
		}
		reply.text("<r>act9," + (t + 4));
	}

	/** The item list of the battle menu. */
	private static String items(Keep k) {
		return k.potions > 0 ? "<r>item [item 0]" + POTION + " x" + k.potions : "<r>item";
	}

	/** One fighter's command as act lines from frame t on; returns the frame after it. */
	private int act(Battle battle, Keep k, Fighter actor, String command, List<String> acts, int t) {
		String[] w = command.split(" ");
		String verb = w[0];
		if (verb.equals("escape")) {
			acts.add("<r>act0," + t + "," + actor.id + ",,,\u9003\u8dd1");
			battle.outcome = "escape";
			return t + 6;
		}
		if (verb.equals("pete")) {
			acts.add("<r>act0," + t + "," + actor.id + ",,,\u64a4\u9000");
			acts.add("<r>act4," + (t + 3) + "," + actor.id);
			actor.out = true;
			return t + 6;
		}
		if (verb.equals("skill")) {
			int n = number(w, 1);
			if (n < 0 || n >= SKILLS.length) {
				n = 0;
			}
			String[] skill = SKILLS[n];
			int cost = Integer.parseInt(skill[1]);
			if (actor.mp < cost) {
				acts.add("<r>act0," + t + "," + actor.id + ",,,\u5185\u529b\u4e0d\u8db3");
				return t + 6;
			}
			actor.mp -= cost;
			if (skill[2].equals("0")) {
				Fighter target = target(battle, 0, number(w, 2));
				acts.add("<r>act3," + t + "," + actor.id + "," + target.id + "," + skill[3] + "," + skill[0]);
				return heal(target, 30, acts, t + 8);
			}
			Fighter target = target(battle, 1, number(w, 2));
			acts.add("<r>act3," + t + "," + actor.id + "," + target.id + "," + skill[3] + "," + skill[0]);
			return hurt(battle, target, actor.power + 6 + 2 * n, acts, t + 8);
		}
		if (verb.equals("item")) {
			if (k.potions <= 0) {
				acts.add("<r>act0," + t + "," + actor.id + ",,,\u6ca1\u6709" + POTION);
				return t + 6;
			}
			k.potions--;
			Fighter target = target(battle, 0, number(w, 2));
			acts.add("<r>act0," + t + "," + actor.id + ",,," + POTION);
			return heal(target, 40, acts, t + 4);
		}
		if (verb.equals("pets")) {
			if (number(w, 1) == 1) {
				acts.add("<r>act2," + t + "," + actor.id + ",buff,,," + PET_SKILLS[1]);
				return heal(actor, 20, acts, t + 6);
			}
			Fighter target = target(battle, 1, number(w, 2));
			acts.add("<r>act0," + t + "," + actor.id + ",,," + PET_SKILLS[0]);
			return hit(battle, actor, target, actor.power + 4, acts, t + 3);
		}
		// attack and peta
		Fighter target = target(battle, 1, number(w, 1));
		return hit(battle, actor, target, actor.power + battle.round % 3, acts, t);
	}

	/** The actor runs to the target and strikes. */
	private int hit(Battle battle, Fighter actor, Fighter target, int damage, List<String> acts, int t) {
		acts.add("<r>act1," + t + "," + actor.id + "," + target.id);
		return hurt(battle, target, damage, acts, t + 3);
	}

	private int hurt(Battle battle, Fighter target, int damage, List<String> acts, int t) {
		target.hp = Math.max(0, target.hp - damage);
		acts.add("<r>act2," + t + "," + target.id + ",hit,,,-" + damage);
		t += 6;
		if (target.hp == 0) {
			acts.add("<r>act4," + t + "," + target.id);
			if (target.side == 1) {
				battle.lastBeaten = target;
			}
			t += 2;
		}
		return t;
	}

	private int heal(Fighter target, int amount, List<String> acts, int t) {
		target.hp = Math.min(target.maxHp, target.hp + amount);
		acts.add("<r>act2," + t + "," + target.id + ",heal,,,+" + amount);
		return t + 6;
	}

	/** The fighter of that side with the id, or (20 or gone) the first one still fighting. */
	private Fighter target(Battle battle, int side, int id) {
		List<Fighter> candidates = fighting(battle, side);
		for (Fighter f : candidates) {
			if (f.id == id) {
				return f;
			}
		}
		if (side == 0) {
			// any of ours: the one worst hurt
			Fighter worst = candidates.get(0);
			for (Fighter f : candidates) {
				if (f.hp * worst.maxHp < worst.hp * f.maxHp) {
					worst = f;
				}
			}
			return worst;
		}
		return candidates.get(0);
	}

	private static List<Fighter> fighting(Battle battle, int side) {
		List<Fighter> list = new ArrayList<Fighter>();
		for (Fighter f : battle.fighters) {
			if (f.side == side && f.fighting()) {
				list.add(f);
			}
		}
		return list;
	}

	private static int alive(Battle battle, int side) {
		return fighting(battle, side).size();
	}

	private static int number(String[] w, int i) {
		try {
			return i < w.length ? Integer.parseInt(w[i].trim()) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
