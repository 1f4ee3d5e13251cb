import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The party, its items and the world; the battle. The member table (memberIds, memberTeams, 24
 * slots, -1 empty): the first variable 41 (also 43) slots hold the fighters, the party (team 0,
 * the leader first), then in a battle the enemies (team 1); memberTeams is team << 8 | group, the
 * group being the place in the team (the row on the battle screen). In a battle the next variable
 * 42 slots hold the fighters again in turn order (function 149 sorts them), with memberData[slot
 * - variable 41]: high half 1024 weak (a hurt animation ends in the weak pose), low half the
 * script's. Other objects (addMemberObject: particles, particleOwners their fighter) come after.
 */
public final class ItemStore
{
	// ---- Party, items and the world ----
	public static boolean menuActive;
	public static boolean menuRequested;
	// 0 no game, 1 the in-game menu shut (setMenuEnabled, a scene, the overlay), 3 the right soft key opens it.
	public static int menuState;
	public static boolean overlayVisible;
	// The leader, whom the followers (flag 0x400) walk behind; -1 while the party does not walk.
	public static int leaderId = -1;
	// The objects made in the world (GameLoop.initObject), which the leader may walk into.
	public static short[] spawnQueue = new short[64];
	public static int spawnCount;
	// -1 while no game is played (no autosave), 0 from a new game.
	public static int eventId = -1;
	// Areas entered and battles ended to go before the game saves itself (GameLoop.runScripts);
	// at 0 function 77 saves.
	public static int autosaveTimer;
	// The count of each item kind (0 herb, 1 tonic, 2 gold), saved with the game.
	public static short[] itemCounts = new short[18];
	// The item kind in each cell of the items grid.
	public static int[] gridItems = new int[16];
	// The party slot that items are used on, -1 the leader.
	public static int selectedSlot = -1;
	public static int[] memberIds = new int[24];
	public static int[] memberData = new int[24];
	public static int[] memberTeams = new int[24];
	// A notice (or the amounts dealt) shows until then, or while held until fire; function 71 waits.
	public static long waitUntil;
	public static boolean waitHeld;
	private static final int[] DX = { 0, 1, 0, -1 };
	private static final int[] DY = { -1, 0, 1, 0 };
	private static final int GOLD = 2;
	// Items, Party, Save, Back.
	private static final int[] MENU = { 124, 125, 126, 21 };
	// The properties in the stats text (130) after the name.
	private static final int[] STATS = { 0, 13, 11, 12, 19, 15, 16, 14, 17 };
	private static boolean menuEnabled;
	// Variable 32: 0 the keys walk the leader, 1 a scene, 2 a scene on a dark screen (credits).
	private static int mode;
	// Tiles between the members walking in a line.
	private static int formation = 1;
	private static boolean stepping;
	private static int stepX;
	private static int stepY;
	// Where the leader stood before each of its last moves, the latest first.
	private static short[] trailX = new short[64];
	private static short[] trailY = new short[64];
	private static char[] notice;
	private static char[] overlay;
	private static int selected = -1;

	/** Clears the world and begins a game: the tables read, the menu enabled, autosave armed. */
	public static void newGame() {
		resetWorld();
		loadRules();
		eventId = 0;
		autosaveTimer = 2;
		menuEnabled = true;
	}

	/** The world again (after a battle, or a restart): the party leaves its battle animations and walks. */
	public static void loadWorld() {
		for (int slot = 0; inBattle && (slot < fighters()); slot++) {
			GameLoop.unloadObjectAnimations(memberIds[slot]);
		}
		inBattle = battleEnded = false;
		refreshParty();
		placeParty(Camera.currentMap);
	}

	/** Removes every object and empties the party, the items and the member table. */
	public static void resetWorld() {
		for (int object = 0; object < GameCanvas.objects.length; object++) {
			if (GameCanvas.objects[object] != null) {
				GameLoop.unloadObjectAnimations(object);
				GameCanvas.removeObject(object);
			}
		}
		for (int slot = 0; slot < 24; slot++) {
			memberIds[slot] = memberTeams[slot] = -1;
		}
		setCounts(0, 0);
		itemCounts = new short[18];
		spawnCount = autosaveTimer = mode = 0;
		leaderId = selected = selectedSlot = eventId = waitingThread = -1;
		menuEnabled = menuActive = menuRequested = overlayVisible = inBattle = battleEnded = waitHeld = stepping = false;
		notice = null;
		waitUntil = 0L;
	}

	/** The party goes to the area (Camera.loadMap follows); autosave comes nearer. */
	public static void loadArea(int area) {
		autosaveTimer -= autosaveTimer > 0 ? 1 : 0;
		placeParty(area);
	}

	/** The party onto the map, standing in a line behind the leader. */
	private static void placeParty(int map) {
		for (int slot = 0; slot < fighters(); slot++) {
			GameCanvas.setProperty(memberIds[slot], 1, map);
			GameLoop.updateObjectAnimation(memberIds[slot]);
		}
		stepping = false;
		lineUp();
	}

	/** Each frame: the menu's state, and the overlay closes on any key. */
	public static void update() {
		menuState = eventId < 0 ? 0 : (menuEnabled && (mode == 0) && !overlayVisible) ? 3 : 1;
		if (overlayVisible && (GameCanvas.keyCode != 0) && (GameCanvas.state != 2)) {
			overlayVisible = false;
			GameCanvas.clearKey();
		}
	}

	/**
	 * A direction key turns the leader and walks it a tile, 4 pixels a frame; fire acts on the tile
	 * it faces (touch). The followers walk where the leader stood, formation tiles apart. Keys are
	 * left to a dialog open over the world.
	 */
	public static void updateWorld(int delta) {
		int leader = leaderId;
		if ((leader == -1) || (mode != 0) || overlayVisible) {
			return;
		}
		int x = GameCanvas.getAttribute(leader, 4);
		int y = GameCanvas.getAttribute(leader, 5);
		int direction = GameCanvas.getProperty(leader, 4);
		int key = GameCanvas.state == 6 ? GameCanvas.keyCode : 0;
		if (!stepping && (key != 0)) {
			GameCanvas.clearKey();
			if (key <= 4) {
				direction = key - 1;
			}
			if ((key <= 4) || (key == 9)) {
				setMotion(leader, direction, 0);
				stepX = x + DX[direction] * 16;
				stepY = y + DY[direction] * 16;
				if (touch(stepX, stepY)) {
					return;
				}
				stepping = key <= 4;
			}
		}
		if (stepping) {
			stepping = (Camera.moveTo(leader, stepX, stepY, false, false) & 0xC0) == 0;
		}
		boolean moved = (GameCanvas.getAttribute(leader, 4) != x) || (GameCanvas.getAttribute(leader, 5) != y);
		if (moved) {
			System.arraycopy(trailX, 0, trailX, 1, 63);
			System.arraycopy(trailY, 0, trailY, 1, 63);
			trailX[0] = (short) x;
			trailY[0] = (short) y;
		}
		setMotion(leader, direction, moved ? 1 : 0);
		for (int slot = 1; slot < fighters(); slot++) {
			int member = memberIds[slot];
			if ((GameCanvas.getProperty(member, 2) & 0x400) != 0) {
				int index = slot * formation * 4 - 1;
				int toX = index < 0 ? GameCanvas.getAttribute(leader, 4) : trailX[index];
				int toY = index < 0 ? GameCanvas.getAttribute(leader, 5) : trailY[index];
				int dx = toX - GameCanvas.getAttribute(member, 4);
				int dy = toY - GameCanvas.getAttribute(member, 5);
				GameCanvas.setPosition(member, toX, toY);
				setMotion(member, dx > 0 ? 1 : dx < 0 ? 3 : dy > 0 ? 2 : dy < 0 ? 0 : GameCanvas.getProperty(member, 4), (dx != 0) || (dy != 0) ? 1 : 0);
			}
		}
	}

	/**
	 * The leader meets an object of the map (not of the party) whose footprint overlaps (x, y): it
	 * takes its item (and goes on), runs its script (GameLoop.triggerScript); answers whether it stops.
	 */
	private static boolean touch(int x, int y) {
		for (int index = 0; index < spawnCount; index++) {
			int object = spawnQueue[index];
			if ((GameCanvas.getProperty(object, 1) == Camera.currentMap) && (getMemberSlot(object) < 0) && (Math.abs(GameCanvas.getAttribute(object, 4) - x) < 16)
					&& (Math.abs(GameCanvas.getAttribute(object, 5) - y) < 16)) {
				int item = GameCanvas.getProperty(object, 7);
				int script = GameCanvas.getProperty(object, 6);
				if (item >= 0) {
					addItem(item, 1, 0);
					showNotice((text(items[item * 3]) + " +1").toCharArray(), 1500, false);
					removeMemberObject(object);
					GameCanvas.removeObject(object);
				}
				if (script >= 0) {
					GameLoop.triggerScript(script, false, false);
				}
				return item < 0;
			}
		}
		return false;
	}

	/** Sets the direction and action, and the animation when either changed. */
	private static void setMotion(int object, int direction, int action) {
		if (GameCanvas.setProperty(object, 4, direction) | GameCanvas.setProperty(object, 5, action)) {
			GameLoop.updateObjectAnimation(object);
		}
	}

	/** The trail as if the leader had walked straight to where it stands; the followers behind it. */
	private static void lineUp() {
		if (leaderId == -1) {
			return;
		}
		int direction = GameCanvas.getProperty(leaderId, 4);
		int behind = direction + 2 & 3;
		for (int index = 0; index < 64; index++) {
			trailX[index] = (short) (GameCanvas.getAttribute(leaderId, 4) + DX[behind] * 4 * (index + 1));
			trailY[index] = (short) (GameCanvas.getAttribute(leaderId, 5) + DY[behind] * 4 * (index + 1));
		}
		for (int slot = 1; slot < fighters(); slot++) {
			int distance = 16 * formation * slot;
			GameCanvas.setPosition(memberIds[slot], GameCanvas.getAttribute(leaderId, 4) + DX[behind] * distance, GameCanvas.getAttribute(leaderId, 5) + DY[behind] * distance);
			setMotion(memberIds[slot], direction, 0);
		}
	}

	/** The party's groups and flags (saved with the game; followers) after a change; the view follows the leader. */
	private static void refreshParty() {
		for (int slot = 0; slot < fighters(); slot++) {
			memberTeams[slot] = slot;
			int flags = GameCanvas.getProperty(memberIds[slot], 2) & ~0x400 | 0x2;
			GameCanvas.setProperty(memberIds[slot], 2, slot > 0 ? flags | 0x400 : flags);
		}
		leaderId = fighters() > 0 ? memberIds[0] : -1;
		Camera.scrollTo(leaderId);
	}

	private static int fighters() {
		return GameCanvas.variables[41];
	}

	/** Variables 41 and 43 (the fighters, in the world the party) and 42 (the turns). */
	private static void setCounts(int fighters, int turns) {
		GameCanvas.setVariable(41, fighters, false);
		GameCanvas.setVariable(42, turns, false);
		GameCanvas.setVariable(43, fighters, false);
	}

	/** Over the state: the screen dark in mode 2, the leader's health and the gold while it walks; the notice. */
	public static void paint() {
		if (mode == 2) {
			GameCanvas.graphics.setColor(0);
			GameCanvas.graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		}
		if ((GameLoop.getState() == 6) && (leaderId != -1) && (mode == 0)) {
			line(status(leaderId) + "  " + text(items[GOLD * 3]) + " " + itemCounts[GOLD], 2);
		}
		if ((notice != null) && (waitHeld || (System.currentTimeMillis() < waitUntil))) {
			panel(notice, GameCanvas.height / 3);
		}
	}

	/** The stats of the member chosen in the party menu, until a key. */
	public static void paintOverlay() {
		panel(overlay, 20);
	}

	/** A box across the screen with the text centred in it. */
	private static void panel(char[] text, int y) {
		int[] layout = GameCanvas.layoutText(text, '\0', GameCanvas.width - 24, GameCanvas.height, 0, 1, true);
		GameLoop.paintBorderedPanel(GameCanvas.graphics, 0, 0, 8, y, GameCanvas.width - 16, layout[8] + 6);
		GameCanvas.setFontColor(0, -13312);
		GameCanvas.drawText(12, y + 3, 16711935, 1, text, layout, null);
	}

	private static void showNotice(char[] text, int millis, boolean held) {
		notice = text;
		waitUntil = System.currentTimeMillis() + millis;
		waitHeld = held;
	}

	/** A member's name (text 112 + its object, as in the stats code) and health. */
	private static String status(int object) {
		return text(112 + object) + " " + GameCanvas.getProperty(object, 11) + "/" + GameCanvas.getProperty(object, 12);
	}

	private static String text(int id) {
		return new String(GameCanvas.getText(id));
	}

	private static void line(String text, int y) {
		char[] chars = text.toCharArray();
		GameCanvas.setFontColor(0, -1);
		GameCanvas.drawChars(0, chars, 0, chars.length, 2, y);
	}

	/**
	 * The in-game menu (right soft key): Items, a grid of those held (choosing one uses it, gold is
	 * marked), then the menu again; Party (choosing a member selects it for the items and shows
	 * its stats until a key); Save; Back.
	 */
	public static void openMenu() {
		menuRequested = false;
		menuActive = true;
		GameCanvas.clearKey();
		int choice;
		do {
			GameCanvas.clearLabels();
			for (int entry = 0; entry < MENU.length; entry++) {
				GameCanvas.setLabel(entry, GameCanvas.getText(MENU[entry]), false);
			}
			choice = GameCanvas.runDialog(6);
			GameCanvas.clearLabels();
			int count = 0;
			int chosen = -1;
			if (choice == 0) {
				for (int kind = 0; kind < items.length / 3; kind++) {
					if (itemCounts[kind] > 0) {
						gridItems[count] = kind;
						GameCanvas.setLabel(count++, (text(items[kind * 3]) + " " + itemCounts[kind]).toCharArray(), items[kind * 3 + 1] == 0);
					}
				}
				if ((count > 0) && ((chosen = GameCanvas.runDialog(1)) >= 0)) {
					useItem(gridItems[chosen]);
				}
			} else if (choice == 1) {
				for (int slot = 0; slot < fighters(); slot++) {
					int object = memberIds[slot];
					GameCanvas.setLabel(slot, (status(object) + " " + text(60) + " " + GameCanvas.getProperty(object, 13)).toCharArray(), false);
				}
				if ((chosen = GameCanvas.runDialog(6)) >= 0) {
					selectParty(chosen);
					int object = memberIds[chosen];
					GameCanvas.clearTextParams();
					GameCanvas.selectTextTemplate(130, false);
					for (int param = 0; param < STATS.length; param++) {
						GameCanvas.setTextParam(param, param == 0 ? text(112 + object) : String.valueOf(GameCanvas.getProperty(object, STATS[param]) / (param == 4 ? 100 : 1)));
					}
					overlay = GameCanvas.getText(-2);
					overlayVisible = true;
				}
			} else if (choice == 2) {
				if (GameLoop.saveGame(0, 0, -1)) {
					showNotice(GameCanvas.getText(128), 1500, false);
				}
			}
		} while (choice == 0);
		menuActive = false;
	}

	/** Enables or disables the in-game menu; answers whether it was enabled. */
	public static boolean setMenuEnabled(boolean enabled) {
		boolean was = menuEnabled;
		menuEnabled = enabled;
		return was;
	}

	/** Whether a fighter is being chosen (selectMember). */
	public static boolean isSelecting() {
		return selected != -1;
	}

	/** Variable 32 (see mode). */
	public static void setMode(int mode, boolean unused) {
		ItemStore.mode = mode;
		stepping = false;
	}

	/** The party slot that items are used on (-1 the leader). */
	public static void selectParty(int party) {
		selectedSlot = party;
	}

	/** At most 99 of a kind. */
	public static void addItem(int item, int count, int unused) {
		itemCounts[item] = (short) GameCanvas.min(99, itemCounts[item] + count);
	}

	public static void removeItem(int item, int count) {
		itemCounts[item] = (short) GameCanvas.max(0, itemCounts[item] - count);
	}

	/** One on the selected member: effect 1 restores health (to its maximum), 2 magic; gold has none. */
	public static void useItem(int item) {
		int effect = items[item * 3 + 1];
		if ((itemCounts[item] > 0) && (effect != 0)) {
			int member = memberIds[GameCanvas.max(selectedSlot, 0)];
			int property = effect == 1 ? 11 : 19;
			int value = GameCanvas.getProperty(member, property) + items[item * 3 + 2];
			GameCanvas.setProperty(member, property, effect == 1 ? GameCanvas.min(value, GameCanvas.getProperty(member, 12)) : value);
			itemCounts[item]--;
		}
	}

	public static int countItems(int item, int unused1, int unused2) {
		return itemCounts[item];
	}

	/** Ends what function 71 waits for: the notice goes. */
	public static void endWait() {
		waitUntil = 0L;
		waitHeld = false;
	}

	/** Makes party slot member the leader (swapMembers with slot 0). */
	public static void setLeader(int member, boolean unused1, boolean unused2) {
		swapMembers(0, member);
	}

	/** The tiles between the members in line (0: on the leader's heels); they line up at once. */
	public static void setFormation(int formation) {
		ItemStore.formation = formation;
		lineUp();
	}

	/** Puts the object in the party at the slot (-1 or past the last: at the end), on the current map. */
	public static void addMember(int object, int slot) {
		int count = fighters();
		if ((slot < 0) || (slot > count)) {
			slot = count;
		}
		System.arraycopy(memberIds, slot, memberIds, slot + 1, 23 - slot);
		memberIds[slot] = object;
		setCounts(count + 1, 0);
		GameCanvas.setProperty(object, 1, Camera.currentMap);
		refreshParty();
	}

	public static void addMember(int object) {
		addMember(object, -1);
	}

	/** Takes the object out of the party: it follows no more and is not saved with the game. */
	public static void removeMember(int object) {
		int slot = getMemberSlot(object);
		if (slot >= 0) {
			System.arraycopy(memberIds, slot + 1, memberIds, slot, 23 - slot);
			memberIds[23] = memberTeams[fighters() - 1] = -1;
			setCounts(fighters() - 1, 0);
			GameCanvas.setProperty(object, 2, GameCanvas.getProperty(object, 2) & ~0x402);
			refreshParty();
		}
	}

	/** One walking step (4 pixels) from (x, y) in the direction; answers Camera.moveTo's result. */
	public static int moveMember(int object, int x, int y, int direction, boolean unused1, boolean unused2) {
		int result = Camera.moveTo(object, x + DX[direction] * 4, y + DY[direction] * 4, false, false);
		setMotion(object, direction, (result & 0x80) != 0 ? 0 : 1);
		return result;
	}

	/** State 0: the member follows the leader (flag 0x400); any other: it stays where it stands. */
	public static void setMemberState(int object, int memberState) {
		int flags = GameCanvas.getProperty(object, 2) & ~0x400;
		GameCanvas.setProperty(object, 2, memberState == 0 ? flags | 0x400 : flags);
		setMotion(object, GameCanvas.getProperty(object, 4), 0);
	}

	/** Puts the selection on the object (-1 none); the battle draws a frame round it. */
	public static void selectMember(int object) {
		selected = object;
	}

	/** The object's fighter (party) slot, -1 if it has none. */
	public static int getMemberSlot(int object) {
		for (int slot = 0; slot < fighters(); slot++) {
			if (memberIds[slot] == object) {
				return slot;
			}
		}
		return -1;
	}

	/** Whose turn it is: the first fighter in turn order alive and not yet on this round; -1 none. */
	public static int currentTurn(int unused1, int unused2) {
		for (int turn = fighters(); turn < fighters() + GameCanvas.variables[42]; turn++) {
			int slot = getMemberSlot(memberIds[turn]);
			if (isAlive(slot) && (hadTurn[slot] == 0)) {
				return slot;
			}
		}
		return -1;
	}

	/** Swaps two slots; a new leader is followed by the others and by the view. */
	public static void swapMembers(int first, int second) {
		int object = memberIds[first];
		memberIds[first] = memberIds[second];
		memberIds[second] = object;
		refreshParty();
		lineUp();
	}

	/** Puts the object in the first free slot after the fighters and their turns; answers the slot. */
	public static int addMemberObject(int object, boolean unused) {
		int slot = fighters() + GameCanvas.variables[42];
		while ((slot < 23) && (memberIds[slot] != -1)) {
			slot++;
		}
		memberIds[slot] = object;
		return slot;
	}

	/** The object goes (GameLoop removes it): out of the slots after the turns and the spawn queue. */
	public static void removeMemberObject(int object) {
		for (int slot = fighters() + GameCanvas.variables[42]; slot < 24; slot++) {
			if (memberIds[slot] == object) {
				memberIds[slot] = -1;
			}
		}
		int count = 0;
		for (int index = 0; index < spawnCount; index++) {
			if (spawnQueue[index] != object) {
				spawnQueue[count++] = spawnQueue[index];
			}
		}
		spawnCount = count;
	}

	/** Whether the slot is one of the turns (memberData has an entry for it). */
	public static boolean isTurnSlot(int slot) {
		return (slot >= fighters()) && (slot < fighters() + GameCanvas.variables[42]);
	}

	/** The last slot holding the object: a fighter's turn slot in a battle; -1 if none. */
	public static int memberIndexOf(int object) {
		int slot = 23;
		while ((slot >= 0) && (memberIds[slot] != object)) {
			slot--;
		}
		return slot;
	}

	/** A follower taking on the leader's action steps in time with it. */
	public static void attachFollower(int object) {
		if (GameCanvas.getProperty(object, 5) == GameCanvas.getProperty(leaderId, 5)) {
			GameCanvas.setAttribute(object, 1, GameCanvas.getAttribute(leaderId, 1));
			GameCanvas.setAttribute(object, 2, GameCanvas.getAttribute(leaderId, 2));
		}
	}

	/** Whether the object, walking straight there (Camera.moveTo), gets to (x, y); it does not move. */
	public static boolean canReach(int object, int x, int y) {
		int fromX = GameCanvas.getAttribute(object, 4);
		int fromY = GameCanvas.getAttribute(object, 5);
		int result = 0;
		int at;
		do {
			at = GameCanvas.getAttribute(object, 4) << 16 | GameCanvas.getAttribute(object, 5);
			result = Camera.moveTo(object, x, y, false, false);
		} while (((result & 0x40) == 0) && (at != (GameCanvas.getAttribute(object, 4) << 16 | GameCanvas.getAttribute(object, 5))));
		GameCanvas.setPosition(object, fromX, fromY);
		return (result & 0x40) != 0;
	}

	// ---- Battle ----
	public static boolean inBattle;
	// From endBattle until the world comes back: no pause.
	public static boolean battleEnded;
	// A fighter slot's amount queued (0 none, 32767 left out), health then and after (resolveTurn).
	public static int[] damageQueue = new int[72];
	// The attack animations ended since the last attack began (GameLoop.onAnimationEvent).
	public static int attacksEnded;
	public static int[] particleOwners = new int[24];
	// The spells cast this round: caster, spell, target, amount.
	public static short[][] spellsCast = new short[20][];
	public static int spellCount;
	// 1 for each fighter that has had its turn this round (function 156 starts one).
	public static byte[] hadTurn = new byte[24];
	// From rules.bin: by level the base stats, scaled by a class's five percentages (function 153).
	public static short[] baseHealth;
	public static short[] baseMagic;
	public static short[] baseAttack;
	public static short[] baseDefense;
	public static short[] baseSpeed;
	public static byte[] levelScaling;
	// The experience each level needs.
	public static short[] levelThresholds;
	// The y of each group's row on the battle screen, from a quarter of its height.
	public static short[] teamOffsets;
	public static int lastGold;
	public static int lastExperience;
	// The enemies defeated.
	public static int lastDefeated;
	// The turns taken.
	public static int lastTurns;
	// Each encounter's enemies (template rows); the item kinds: name text, effect, amount.
	private static short[][] encounters;
	private static short[] items;
	private static boolean[] automatic = new boolean[24];
	// The amount last dealt to each fighter and when: it shows for a second.
	private static int[] figures = new int[24];
	private static long[] figureTimes = new long[24];
	private static int waitingThread = -1;
	private static int facing;

	/** The encounter's enemies after the party, then every fighter's turn; the battle state (loadBattle). */
	public static void startEncounter(int encounter, int unused) {
		loadRules();
		int count = fighters();
		facing = GameCanvas.getProperty(leaderId, 4);
		leaderId = -1;
		stepping = false;
		short[] enemies = encounters[encounter];
		for (int index = 0; index < enemies.length; index++) {
			int enemy = GameCanvas.createObject(-1, GameLoop.objectTemplates[enemies[index]], 0, 0);
			GameLoop.initObject(enemy, -1, false, -1, -1, false);
			memberIds[count] = enemy;
			memberTeams[count++] = 1 << 8 | index;
		}
		for (int slot = 0; slot < 24 - count; slot++) {
			memberIds[count + slot] = slot < count ? memberIds[slot] : -1;
			memberData[slot] = 0;
			automatic[slot] = false;
		}
		setCounts(count, count);
		GameCanvas.changeState(7, true);
	}

	/** The fighters take their battle animations (direction 4) and scripted events (0x200); the loading ends. */
	public static void loadBattle() {
		for (int slot = 0; slot < fighters(); slot++) {
			int fighter = memberIds[slot];
			GameCanvas.setProperty(fighter, 2, GameCanvas.getProperty(fighter, 2) | 0x200);
			GameCanvas.setProperty(fighter, 4, 4);
			GameCanvas.setProperty(fighter, 5, isAlive(slot) ? 0 : 5);
			GameLoop.updateObjectAnimation(fighter);
		}
		GameLoop.setProgress(100);
		GameLoop.startTransition(-1);
	}

	/** The fight begins: no turn taken, nothing queued, no results yet. */
	public static void startBattle() {
		inBattle = true;
		battleEnded = false;
		lastGold = lastExperience = lastDefeated = lastTurns = attacksEnded = spellCount = 0;
		hadTurn = new byte[24];
		spellsCast = new short[20][];
		clearDamageQueue(null);
	}

	/**
	 * The fight is over: the living members gain the experience, the gold goes to the items, the
	 * enemies go; the party faces as before. The results show until fire (function 71); the world
	 * comes back with state 6 (loadWorld).
	 */
	public static void endBattle() {
		int party = 0;
		int text = aliveCount() == 0 ? 129 : 131;
		for (int slot = 0; slot < 24; slot++) {
			int object = memberIds[slot];
			if ((slot < fighters()) && (memberTeams[slot] >> 8 == 0)) {
				party++;
				if (isAlive(slot)) {
					GameCanvas.setProperty(object, 14, GameCanvas.getProperty(object, 14) + lastExperience);
				}
				GameCanvas.setProperty(object, 2, GameCanvas.getProperty(object, 2) & ~0x200);
				GameCanvas.setProperty(object, 4, facing);
				GameCanvas.setProperty(object, 5, 0);
			} else if ((object >= 0) && !isTurnSlot(slot) && (GameCanvas.objects[object] != null)) {
				GameLoop.unloadObjectAnimations(object);
				GameCanvas.removeObject(object);
			}
		}
		setCounts(party, 0);
		for (int slot = party; slot < 24; slot++) {
			memberIds[slot] = memberTeams[slot] = -1;
		}
		GameCanvas.clearTextParams();
		GameCanvas.selectTextTemplate(text, false);
		int[] results = { lastGold, lastExperience, lastTurns };
		for (int param = 0; param < 3; param++) {
			GameCanvas.setTextParam(param, String.valueOf(results[param]));
		}
		showNotice(GameCanvas.getText(-2), 0, true);
		addItem(GOLD, lastGold, 0);
		autosaveTimer -= autosaveTimer > 0 ? 1 : 0;
		battleEnded = true;
	}

	/** Plays the fighters and particles; an attack's script thread goes on once it has ended. */
	public static void updateBattle(int delta) {
		for (int slot = 0; slot < 24; slot++) {
			if ((memberIds[slot] >= 0) && !isTurnSlot(slot)) {
				GameCanvas.updateObject(memberIds[slot], delta);
			}
		}
		if ((waitingThread >= 0) && (attacksEnded > 0)) {
			GameCanvas.signalThread(waitingThread, 1);
			waitingThread = -1;
		}
	}

	/**
	 * The party on the left, the enemies on the right, each group on its row (teamOffsets), with a
	 * health bar, the amount last dealt rising, a mark over whose turn it is, a frame round the
	 * selection; the particles by their fighter; a ring round a spell's target; the party's stats.
	 */
	public static void paintBattle() {
		Graphics graphics = GameCanvas.graphics;
		graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
		graphics.setColor(0x283828);
		graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		int turn = currentTurn(0, 0);
		for (int slot = 0; slot < 24; slot++) {
			int object = memberIds[slot];
			if ((object < 0) || isTurnSlot(slot) || (GameCanvas.objects[object] == null)) {
				continue;
			}
			int owner = slot < fighters() ? slot : particleOwners[slot];
			int x = place(owner, true) + GameCanvas.getAttribute(object, 4) - GameCanvas.getAttribute(memberIds[owner], 4);
			int y = place(owner, false) + GameCanvas.getAttribute(object, 5) - GameCanvas.getAttribute(memberIds[owner], 5);
			GameCanvas.paintObject(object, x, y);
			if (slot < fighters()) {
				boolean party = memberTeams[slot] >> 8 == 0;
				int w = GameCanvas.getAttribute(object, 8);
				int h = GameCanvas.getAttribute(object, 9);
				graphics.setColor(0);
				graphics.fillRect(x, y + h + 2, w, 3);
				graphics.setColor(party ? 0x40D040 : 0xD04040);
				graphics.fillRect(x, y + h + 2, w * GameCanvas.getProperty(object, 11) / GameCanvas.getProperty(object, 12), 3);
				graphics.setColor(-1);
				if (object == selected) {
					graphics.drawRect(x - 3, y - 3, w + 5, h + 5);
				}
				if (slot == turn) {
					graphics.fillTriangle(x + (w >> 1) - 4, y - 9, x + (w >> 1) + 4, y - 9, x + (w >> 1), y - 4);
				}
				long shown = System.currentTimeMillis() - figureTimes[slot];
				if (shown < 1000L) {
					GameCanvas.setFontColor(0, figures[slot] < 0 ? 0xFF5050 : 0x60FF60);
					GameCanvas.drawNumber(0, Math.abs(figures[slot]), 1, x + (w >> 1) - 4, y - 14 - (int) shown / 50, false, false);
				}
				if (party) {
					line(status(object) + "  " + text(133) + " " + GameCanvas.getProperty(object, 19) / 100, 2 + slot * GameLoop.lineHeight);
				}
			}
		}
		if (spellCount > 0) {
			short[] effect = spellsCast[spellCount - 1];
			int object = memberIds[effect[2]];
			if (GameCanvas.getProperty(memberIds[effect[0]], 5) == 4) {
				graphics.setColor(effect[3] > 0 ? 0x60FF60 : 0xFF9020);
				graphics.drawArc(place(effect[2], true) - 6, place(effect[2], false) - 6, GameCanvas.getAttribute(object, 8) + 12, GameCanvas.getAttribute(object, 9) + 12, 0, 360);
			}
		}
	}

	/** A fighter's place: the party at a quarter of the width, the enemies at three quarters. */
	private static int place(int slot, boolean x) {
		if (x) {
			return memberTeams[slot] >> 8 == 0 ? GameCanvas.width / 4 - 8 : GameCanvas.width * 3 / 4 - 12;
		}
		return GameCanvas.height / 4 + teamOffsets[memberTeams[slot] & 0xFF];
	}

	/**
	 * The member attacks its target (-1: setTarget's): attack less half the defence, plus 0 to 2,
	 * at least 1, is queued; the attack plays (GameLoop.onAnimationEvent shows the hit) while the
	 * calling script thread waits. Answers the damage.
	 */
	public static int attack(int member, int thread, int target, int unused1, int unused2) {
		int attacker = memberIds[member];
		if (target < 0) {
			target = GameCanvas.getProperty(attacker, 8) - 1;
		}
		int damage = GameCanvas.max(1, GameCanvas.getProperty(attacker, 15) - GameCanvas.getProperty(memberIds[target], 16) / 2 + GameCanvas.random(3));
		queue(target, -damage);
		attacksEnded = 0;
		setMotion(attacker, 4, 3);
		if (thread >= 0) {
			// Waits for one signal (updateBattle gives it), as function 101 with mode 2 does.
			waitingThread = thread;
			GameCanvas.threadArgs[thread] = 1;
			GameCanvas.threadFlags[thread] = GameCanvas.threadFlags[thread] & ~0x1C | 8;
			GameCanvas.threadsChanged = true;
		}
		return damage;
	}

	/** Adds an amount to the fighter's queued one, as function 151 does. */
	private static void queue(int slot, int amount) {
		int at = slot * 3;
		damageQueue[at] += amount;
		damageQueue[at + 1] = GameCanvas.getProperty(memberIds[slot], 11);
		damageQueue[at + 2] = damageQueue[at + 1] + damageQueue[at];
	}

	/**
	 * The member's target (property 8: slot + 1), a living opponent: at random for an automatic
	 * fighter, else the player's (the direction keys move the selection, fire takes it).
	 */
	public static void setTarget(int member) {
		int[] targets = new int[24];
		int count = 0;
		for (int slot = 0; slot < fighters(); slot++) {
			if ((memberTeams[slot] >> 8 != memberTeams[member] >> 8) && isAlive(slot)) {
				targets[count++] = slot;
			}
		}
		int index = automatic[member] ? GameCanvas.random(count) : 0;
		for (int key = automatic[member] ? 9 : 0; key != 9; frame()) {
			selectMember(memberIds[targets[index]]);
			key = GameCanvas.keyCode;
			GameCanvas.clearKey();
			if ((key >= 1) && (key <= 4)) {
				index = (index + ((key == 1) || (key == 4) ? count - 1 : 1)) % count;
			}
		}
		selectMember(-1);
		GameCanvas.resetFrameTimer();
		GameCanvas.setProperty(memberIds[member], 8, targets[index] + 1);
	}

	/** A frame of a blocking wait: the battle goes on, with the scripts. */
	private static void frame() {
		GameCanvas.repaintNow();
		GameCanvas.sleep(60);
		GameLoop.tick(60);
	}

	/** A fighter's stat: its property. */
	public static int getStat(int member, int stat) {
		return GameCanvas.getProperty(memberIds[member], stat);
	}

	public static void setStat(int member, int stat, int value) {
		GameCanvas.setProperty(memberIds[member], stat, value);
	}

	/** Health (and its maximum), attack and defence at once. */
	public static void setStats(int member, int first, int second, int third) {
		int fighter = memberIds[member];
		GameCanvas.setProperty(fighter, 11, first);
		GameCanvas.setProperty(fighter, 12, first);
		GameCanvas.setProperty(fighter, 15, second);
		GameCanvas.setProperty(fighter, 16, third);
	}

	/** The fighter whose turn it is (currentTurn) has had it; counts the turn. */
	public static void nextTurn() {
		int slot = currentTurn(0, 0);
		if (slot >= 0) {
			hadTurn[slot] = 1;
			lastTurns++;
		}
	}

	/** An automatic fighter picks its target itself (setTarget). */
	public static void setAuto(int member, boolean auto) {
		automatic[member] = auto;
	}

	/**
	 * Applies the queued amounts (health from 0 to its maximum), shown for a second: at 0 a fighter
	 * falls (an enemy's gold and experience go to the results), under a quarter it is weak. The
	 * queue empties; function 71 waits 600 ms.
	 */
	public static void resolveTurn() {
		for (int slot = 0; slot < fighters(); slot++) {
			int at = slot * 3;
			int amount = damageQueue[at];
			if ((amount != 0) && (amount != 32767)) {
				int fighter = memberIds[slot];
				int max = GameCanvas.getProperty(fighter, 12);
				int health = GameCanvas.max(0, GameCanvas.min(damageQueue[at + 2], max));
				GameCanvas.setProperty(fighter, 11, health);
				figures[slot] = amount;
				figureTimes[slot] = System.currentTimeMillis();
				if ((health == 0) && (damageQueue[at + 1] > 0) && (memberTeams[slot] >> 8 != 0)) {
					lastGold += GameCanvas.getProperty(fighter, 18);
					lastExperience += GameCanvas.getProperty(fighter, 14);
					lastDefeated++;
				}
				boolean weak = health * 4 < max;
				int turn = memberIndexOf(fighter);
				if (isTurnSlot(turn)) {
					memberData[turn - fighters()] = (weak ? 1024 << 16 : 0) | memberData[turn - fighters()] & 0xFFFF;
				}
				if ((health == 0) || (GameCanvas.getProperty(fighter, 5) != 1)) {
					setMotion(fighter, 4, health == 0 ? 5 : weak ? 2 : 0);
				}
			}
			damageQueue[at] = 0;
		}
		showNotice(null, 600, false);
	}

	/** The living enemies (fighters not of the party's team). */
	public static int aliveCount() {
		int count = 0;
		for (int slot = 0; slot < fighters(); slot++) {
			if ((memberTeams[slot] >> 8 != 0) && isAlive(slot)) {
				count++;
			}
		}
		return count;
	}

	public static boolean isAlive(int member) {
		return GameCanvas.getProperty(memberIds[member], 11) > 0;
	}

	/**
	 * For 3 magic (300): spell 0 heals the living teammate with the least health by 10 + 5 a level,
	 * spell 1 burns the target (setTarget) for 8 + 4 a level whatever the defence. The amount is
	 * queued and listed in spellsCast while the cast plays; answers it (0 without the magic).
	 */
	public static int castSpell(int member, int spell) {
		int caster = memberIds[member];
		if (!spend(caster, 300)) {
			return 0;
		}
		int level = GameCanvas.getProperty(caster, 13);
		int target = GameCanvas.getProperty(caster, 8) - 1;
		int amount = -8 - 4 * level;
		if (spell == 0) {
			target = member;
			amount = 10 + 5 * level;
			for (int slot = 0; slot < fighters(); slot++) {
				if ((memberTeams[slot] >> 8 == memberTeams[member] >> 8) && isAlive(slot) && (getStat(slot, 11) < getStat(target, 11))) {
					target = slot;
				}
			}
		}
		queue(target, amount);
		spellsCast[spellCount++] = new short[] { (short) member, (short) spell, (short) target, (short) amount };
		play(caster, 4, target, amount);
		return amount;
	}

	/** Power strike, for 2 magic: 3/2 of the attack on the target whatever the defence; answers it (or 0). */
	public static int useSkill(int member, boolean unused) {
		int fighter = memberIds[member];
		if (!spend(fighter, 200)) {
			return 0;
		}
		int target = GameCanvas.getProperty(fighter, 8) - 1;
		int damage = GameCanvas.getProperty(fighter, 15) * 3 / 2;
		queue(target, -damage);
		play(fighter, 7, target, -damage);
		return damage;
	}

	private static boolean spend(int fighter, int magic) {
		int left = GameCanvas.getProperty(fighter, 19) - magic;
		if (left >= 0) {
			GameCanvas.setProperty(fighter, 19, left);
		}
		return left >= 0;
	}

	/** Plays the action to its end (blocking, as a dialog does); a damage hurts the target. */
	private static void play(int fighter, int action, int target, int amount) {
		setMotion(fighter, 4, action);
		while (GameCanvas.getAttribute(fighter, 2) > 0) {
			frame();
		}
		GameCanvas.resetFrameTimer();
		setMotion(fighter, 4, 0);
		if (amount < 0) {
			setMotion(memberIds[target], 4, 1);
		}
	}

	/** Empties the damage queue. */
	public static void clearDamageQueue(short[] unused) {
		for (int index = 0; index < damageQueue.length; index++) {
			damageQueue[index] = 0;
		}
	}

	/** Reads the rule tables (rules.bin) the first time they are needed. */
	public static void loadRules() {
		if (baseHealth == null) {
			DataInputStream stream = GameCanvas.openStream("/rules.bin", -1);
			baseHealth = (short[]) GameCanvas.readArray(stream, 2, 1);
			baseMagic = (short[]) GameCanvas.readArray(stream, 2, 1);
			baseAttack = (short[]) GameCanvas.readArray(stream, 2, 1);
			baseDefense = (short[]) GameCanvas.readArray(stream, 2, 1);
			baseSpeed = (short[]) GameCanvas.readArray(stream, 2, 1);
			levelScaling = (byte[]) GameCanvas.readArray(stream, 1, 1);
			levelThresholds = (short[]) GameCanvas.readArray(stream, 2, 1);
			teamOffsets = (short[]) GameCanvas.readArray(stream, 2, 1);
			encounters = (short[][]) GameCanvas.readArray2D(stream, 2, 2);
			items = (short[]) GameCanvas.readArray(stream, 2, 1);
		}
	}
}
