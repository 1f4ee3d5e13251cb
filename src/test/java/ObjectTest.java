/*
 * Checks object behaviour through static GameCanvas and GameLoop calls. Objects are made from
 * template rows and given properties, then advanced by updateObject with a number of milliseconds.
 * The tests then read back attribute and property slots. The game starts once for the class, and
 * every test shares its global object, animation and bank tables, so the hero made in one test
 * still exists in the next.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ObjectTest extends GameTestBase
{
	@BeforeClass
	public static void start() throws Exception {
		startGame();
	}

	/** As callFunction 4 makes an object outside the world. */
	private static int create(int row) {
		int object = GameCanvas.createObject(-1, GameLoop.objectTemplates[row], 0, 0);
		GameLoop.initObject(object, -1, false, -1, -1, false);
		return object;
	}

	@Test
	public void templateCopiedAndWalkSetFollowsDirectionAndAction() {
		int hero = create(0);
		short[] data = GameCanvas.objects[hero];
		assertEquals(21, data[0]);
		assertEquals(1, data[14]);
		assertEquals(1, GameCanvas.getProperty(hero, 13));
		assertEquals(0, GameCanvas.getAttribute(hero, 10));
		assertEquals(4, GameCanvas.getAttribute(hero, 0));
		// setProperty answers whether the value changed, so the second identical write returns
		// false.
		assertTrue(GameCanvas.setProperty(hero, 4, 1));
		assertFalse(GameCanvas.setProperty(hero, 4, 1));
		assertTrue(GameCanvas.setProperty(hero, 5, 1));
		// Properties 4 and 5 reach the animation only when updateObjectAnimation runs, which moves
		// attribute 0 from 4 to 3.
		GameLoop.updateObjectAnimation(hero);
		assertEquals(3, GameCanvas.getAttribute(hero, 0));
		// Walking: 150 ms an entry, looping; the mark is part 1, played by GameLoop.animateObject.
		GameCanvas.updateObject(hero, 160);
		// 160 ms passes one 150 ms entry, giving index 1 with 150 - 10 = 140 ms left.
		assertEquals(1, GameCanvas.getAttribute(hero, 1));
		assertEquals(140, GameCanvas.getAttribute(hero, 2));
		assertEquals(1, GameCanvas.getAttribute(hero, 12));
		// Another 150 ms brings the loop round to entry 0 again.
		GameCanvas.updateObject(hero, 150);
		assertEquals(0, GameCanvas.getAttribute(hero, 1));
		// With property bit 0x2 set, even 500 ms leave the entry at 0.
		GameCanvas.setPropertyBit(hero, 0x2, true);
		GameCanvas.updateObject(hero, 500);
		assertEquals(0, GameCanvas.getAttribute(hero, 1));
		// Attribute 6 keeps x as given, while attribute 8 reads 16 for a y of 8.
		GameCanvas.setPosition(hero, 40, 8);
		assertEquals(40, GameCanvas.getAttribute(hero, 6));
		assertEquals(16, GameCanvas.getAttribute(hero, 8));
	}

	@Test
	public void attackRaisesItsEventsAndEndsBackAtIdle() {
		int hero = create(0);
		// Loaded with argument 7, then properties 2, 4 and 5 choose what updateObjectAnimation
		// turns into attribute 0 = 10.
		GameLoop.loadWalkAnimations(hero, -1, false, 7, false);
		GameCanvas.setProperty(hero, 2, 0x200);
		GameCanvas.setProperty(hero, 4, 4);
		GameCanvas.setProperty(hero, 5, 3);
		GameLoop.updateObjectAnimation(hero);
		assertEquals(10, GameCanvas.getAttribute(hero, 0));
		// Resets the static counter to 0 and keeps that value as the base for the later check.
		int defeated = ItemStore.attacksEnded = 0;
		// 500 ms does not end the attack; after 150 ms more, property 5 drops to 0, attribute 0
		// returns to 8 and the counter rises by one.
		GameCanvas.updateObject(hero, 500);
		assertEquals(3, GameCanvas.getProperty(hero, 5));
		GameCanvas.updateObject(hero, 150);
		assertEquals(0, GameCanvas.getProperty(hero, 5));
		assertEquals(8, GameCanvas.getAttribute(hero, 0));
		assertEquals(defeated + 1, ItemStore.attacksEnded);
		// With two defeated, event 1 finishes the attack at once.
		GameCanvas.setProperty(hero, 5, 3);
		GameLoop.updateObjectAnimation(hero);
		// Starting from 2 ended, 300 ms suffice here and the counter reaches 3.
		ItemStore.attacksEnded = 2;
		GameCanvas.updateObject(hero, 300);
		assertEquals(0, GameCanvas.getProperty(hero, 5));
		assertEquals(3, ItemStore.attacksEnded);
	}

	@Test
	public void particleGoesAtItsEnd() {
		// Type 16 with no template at 5, 6; once flag 32 is set, attribute 0 reads 42 and
		// animation 42 is loaded.
		int spark = GameCanvas.createObject(16, null, 5, 6);
		GameCanvas.setObjectFlag(spark, 32, true);
		assertEquals(42, GameCanvas.getAttribute(spark, 0));
		assertNotNull(GameCanvas.animations[42]);
		// The object outlives the first 200 ms, and its slot is null after the second, 400 ms in
		// all.
		GameCanvas.updateObject(spark, 200);
		assertNotNull(GameCanvas.objects[spark]);
		GameCanvas.updateObject(spark, 200);
		assertNull(GameCanvas.objects[spark]);
	}

	@Test
	public void banksLoadWithTheirAnimationsAndGoWithTheLast() {
		int hero = create(0);
		int villager = create(2);
		assertNotNull(GameCanvas.animations[26]);
		assertNotNull(GameCanvas.banks[3]);
		// Unloading the villager frees animation 26 and bank 3 but leaves bank 0, while the hero
		// still exists.
		GameLoop.unloadObjectAnimations(villager);
		assertNull(GameCanvas.animations[26]);
		assertNull(GameCanvas.banks[3]);
		assertNotNull(GameCanvas.banks[0]);
		// Loading with argument 6 brings bank 3 back.
		GameLoop.loadObjectAnimations(villager, 6, false);
		assertNotNull(GameCanvas.banks[3]);
		GameCanvas.removeObject(hero);
	}

	@Test
	public void persistentObjectSavedAndRestored() {
		int companion = GameCanvas.createObject(-1, GameLoop.objectTemplates[1], 0, 0);
		// Unlike create, initObject gets 0 and true; after saveGame and two changes,
		// callFunction(79) brings back attributes 4 and 5 (40, 56) and property 11 = 17.
		GameLoop.initObject(companion, 0, true, -1, -1, false);
		GameCanvas.setPosition(companion, 40, 56);
		GameCanvas.setProperty(companion, 11, 17);
		GameLoop.saveGame(0, 0, 0);
		GameCanvas.setPosition(companion, 0, 0);
		GameCanvas.setProperty(companion, 11, 3);
		GameLoop.callFunction(79);
		assertEquals(40, GameCanvas.getAttribute(companion, 4));
		assertEquals(56, GameCanvas.getAttribute(companion, 5));
		assertEquals(17, GameCanvas.getProperty(companion, 11));
		GameCanvas.removeObject(companion);
	}
}
