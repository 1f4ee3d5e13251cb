/*
 * Plays from the title to the world by keys once, then stops the game thread and drives the party,
 * items, saves and battle by calling script functions by number and stepping ItemStore directly.
 * party() rebuilds the same start for each test that uses it, so those tests begin alike. Object
 * attributes 4 and 5 are x and y in pixels, and a tile is 16 pixels, as the moves checked here
 * show.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The party, items and world, and the battle, through the script functions that drive them. */
public class ItemStoreTest extends GameTestBase
{
	private static boolean reachedWorld;
	private static boolean followed;
	private static int hero;
	private static int companion;

	/** Plays the flow by keys as a player does: fire through the logos and menus to a new game. */
	@BeforeClass
	public static void start() throws Exception {
		startGame();
		long end = System.currentTimeMillis() + 40000;
		// Presses fire every 150 ms until state 6 shows with a leader on map 0, or 40 s pass;
		// reachedWorld records which happened.
		while (!(reachedWorld = (GameCanvas.state == 6) && (ItemStore.leaderId != -1) && (Camera.currentMap == 0)) && (System.currentTimeMillis() < end)) {
			press(9);
		}
		int leader = ItemStore.memberIds[0];
		int x = GameCanvas.getAttribute(leader, 4);
		int behind = GameCanvas.getAttribute(ItemStore.memberIds[1], 5);
		press(2);
		waitFor(() -> GameCanvas.getAttribute(leader, 4) == x + 16, 3000);
		// Key 2 moved the leader one tile right to x + 16; a smaller follower y means it stepped
		// up after it.
		followed = GameCanvas.getAttribute(ItemStore.memberIds[1], 5) < behind;
		stopGame();
	}

	/** Calls a script function with its arguments on thread 0's stack; answers its result, if any. */
	private static int call(int function, int... args) {
		GameCanvas.thread = 0;
		for (int arg : args) {
			GameCanvas.setResult(arg);
		}
		GameLoop.callFunction(function);
		// Anything left on the stack is read as the result; an empty stack answers 0, so 0 can
		// also mean no result.
		return GameCanvas.threadStackDepths[0] > 0 ? GameCanvas.readArg() : 0;
	}

	/** A new game in the world: Aric leading, Mira a tile behind, on map 0 facing up from (160, 192). */
	private static void party() {
		call(83);
		GameCanvas.changeState(6, false);
		// call(4, n) answers a new object's id, kept in hero and companion for the assertions.
		call(111, hero = call(4, 0), 0);
		call(112, companion = call(4, 1));
		call(106, 1);
		GameCanvas.setPosition(hero, 160, 192);
		call(8, hero, 0);
		call(109, 0);
	}

	private static void frames(int count) {
		for (int frame = 0; frame < count; frame++) {
			// Four 60 ms frames carry a walker one 16-pixel tile, e.g. the hero from x 160 to 176.
			ItemStore.updateWorld(60);
		}
	}

	@Test
	public void keysLeadFromTheStartToTheWorldWithTheParty() {
		assertTrue(reachedWorld);
		assertTrue("the follower walked after the leader", followed);
	}

	@Test
	public void partyWalksInLineAndLeaderChanges() {
		party();
		assertArrayEquals(new int[] { hero, companion, -1 }, new int[] { ItemStore.memberIds[0], ItemStore.memberIds[1], ItemStore.memberIds[2] });
		assertEquals(2, GameCanvas.getVariable(41));
		assertEquals(hero, Camera.followTarget);
		assertEquals(0x402, GameCanvas.getProperty(companion, 2) & 0x402);
		assertEquals(208, GameCanvas.getAttribute(companion, 5));
		GameCanvas.keyCode = 2;
		frames(4);
		assertEquals(176, GameCanvas.getAttribute(hero, 4));
		assertEquals(160, GameCanvas.getAttribute(companion, 4));
		// After the step the companion stands on the hero's old tile (160, 192), a tile behind at
		// 192 + 16 = 208 before.
		assertEquals(192, GameCanvas.getAttribute(companion, 5));
		assertEquals(0, GameCanvas.getProperty(companion, 4));
		call(104, 1, 0, 0);
		assertEquals(companion, ItemStore.leaderId);
		assertEquals(0x400, GameCanvas.getProperty(hero, 2) & 0x400);
		call(113, hero);
		// Variable 41 follows the member count: 2 with both, 1 once the hero is removed.
		assertEquals(1, GameCanvas.getVariable(41));
		assertEquals(0, GameCanvas.getProperty(hero, 2) & 0x402);
	}

	@Test
	public void itemsAreCappedUsedOnTheSelectedMemberAndTaken() {
		party();
		call(67, 0, 150, 0);
		assertEquals(99, call(115, 0, 0, 0));
		call(68, 0, 98);
		GameCanvas.setProperty(companion, 11, 5);
		call(66, 1);
		call(69, 0);
		call(69, 0);
		// After 98 of the 99 are taken only one use is possible, raising the companion's property
		// 11 from 5 to 5 + 15 = 20.
		assertEquals(0, call(115, 0, 0, 0));
		assertEquals(20, GameCanvas.getProperty(companion, 11));
		call(67, 2, 5, 0);
		call(69, 2);
		assertEquals("gold is not used up", 5, ItemStore.countItems(2, 0, 0));
		// Walking onto an item takes it; walking into a door runs its script (back to the village).
		int herb = call(4, 3);
		GameCanvas.setPosition(herb, 176, 192);
		GameCanvas.keyCode = 2;
		frames(4);
		assertNull(GameCanvas.objects[herb]);
		assertEquals(1, ItemStore.countItems(0, 0, 0));
		assertEquals(176, GameCanvas.getAttribute(hero, 4));
		call(109, 1);
		int door = call(4, 5);
		GameCanvas.setPosition(door, 176, 208);
		GameCanvas.keyCode = 3;
		// Key 3 steps the hero down into the door at (176, 208); one frame is enough for its
		// script to load map 0, leaving the hero at x 272.
		frames(1);
		assertEquals(0, Camera.currentMap);
		assertEquals(272, GameCanvas.getAttribute(hero, 4));
	}

	@Test
	public void savedGameBringsBackThePartyItsPlaceAndItems() {
		party();
		call(67, 0, 3, 0);
		GameCanvas.setProperty(companion, 11, 17);
		call(109, 1);
		GameCanvas.setPosition(hero, 48, 64);
		call(76, 0, 0, -1);
		party();
		// The second party() overwrites everything, so these values can only come from the loaded
		// save.
		call(79);
		assertEquals(3, ItemStore.countItems(0, 0, 0));
		assertEquals(17, GameCanvas.getProperty(companion, 11));
		assertEquals(48, GameCanvas.getAttribute(hero, 4));
		assertEquals(1, GameCanvas.getVariable(71));
		assertEquals(-1, ItemStore.gridItems[0]);
	}

	@Test
	public void levelsTurnsDamageAndTheBattlesEnd() {
		party();
		call(153, companion);
		assertArrayEquals(new int[] { 32, 1500, 6, 3, 10, 5 }, stats(companion, 12, 19, 15, 16, 10, 17));
		GameCanvas.setProperty(hero, 13, 3);
		call(153, hero);
		assertArrayEquals(new int[] { 56, 56, 13, 14, 30 }, stats(hero, 11, 12, 15, 10, 17));
		call(143, 0, 0);
		assertEquals(7, GameCanvas.state);
		int enemy = ItemStore.memberIds[2];
		assertEquals(0x100, ItemStore.memberTeams[2]);
		assertEquals(3, GameCanvas.getVariable(42));
		assertEquals(0x200, GameCanvas.getProperty(hero, 2) & 0x200);
		call(123);
		call(156);
		call(149);
		for (int turn = 0; turn < 3; turn++) {
			// Turns come back in member order 0, 1, 2, each ended by call(130), then -1 once all
			// have acted.
			assertEquals(turn, call(135, 0, 0));
			call(130);
		}
		assertEquals(-1, call(135, 0, 0));
		int damage = ItemStore.attack(0, -1, 2, 0, 0);
		// The attack is queued as a negative entry and only applied at call(132).
		assertEquals(-damage, ItemStore.damageQueue[6]);
		// Battle time runs in 50 ms steps until the attacks end, failing the test after 2 s.
		for (int time = 0; ItemStore.attacksEnded == 0; time += 50) {
			ItemStore.updateBattle(50);
			assertTrue(time < 2000);
		}
		assertEquals("hurt by event 2", 1, GameCanvas.getProperty(enemy, 5));
		call(132);
		assertEquals(25 - damage, GameCanvas.getProperty(enemy, 11));
		// A heal goes to the teammate with the least health, for its magic.
		GameCanvas.setProperty(hero, 11, 4);
		// The hero, at 4 health, is the lowest, so the 15 goes to slot 0: 4 + 15 = 19.
		assertEquals(15, ItemStore.castSpell(1, 0));
		assertEquals(15, ItemStore.damageQueue[0]);
		call(132);
		assertEquals(19, GameCanvas.getProperty(hero, 11));
		GameCanvas.setProperty(companion, 19, 100);
		assertEquals(0, ItemStore.useSkill(1, false));
		// The enemy falls: its gold and experience are the results.
		call(128, 2, 11, 1);
		ItemStore.attack(0, -1, 2, 0, 0);
		call(132);
		assertEquals(5, GameCanvas.getProperty(enemy, 5));
		assertEquals(0, call(134));
		// 12, 6 and 1 are the battle's results; the 12 then shows up as item 2 and the 6 as the
		// companion's property 14.
		assertArrayEquals(new int[] { 12, 6, 1 }, new int[] { call(116, 0), call(116, 1), call(116, 2) });
		call(124);
		assertNull(GameCanvas.objects[enemy]);
		assertEquals(2, GameCanvas.getVariable(41));
		assertEquals(12, ItemStore.countItems(2, 0, 0));
		assertEquals(6, GameCanvas.getProperty(companion, 14));
		GameCanvas.changeState(6, true);
		assertFalse(ItemStore.inBattle);
		assertEquals(0, GameCanvas.getProperty(hero, 4));
		assertEquals(0, GameCanvas.getProperty(hero, 2) & 0x200);
		assertEquals(hero, ItemStore.leaderId);
	}

	private static int[] stats(int object, int... properties) {
		int[] values = new int[properties.length];
		for (int index = 0; index < values.length; index++) {
			values[index] = GameCanvas.getProperty(object, properties[index]);
		}
		return values;
	}
}
