/*
 * Drives the camera in a running game: which maps count as visited, how moveTo ends a walk at
 * walls, doors and map edges, how the view follows one shared hero object and is clamped or
 * centred, and how a shake fades. Static game state carries over between tests, so each test loads
 * its own map and places the hero itself.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class CameraTest extends GameTestBase
{
	private static int hero;

	@BeforeClass
	public static void start() throws Exception {
		startGame();
		hero = GameCanvas.createObject(-1, GameLoop.objectTemplates[0], 0, 0);
		GameLoop.initObject(hero, 0, false, -1, -1, false);
	}

	private static int viewX() {
		return Camera.offsetX + Camera.scrollX;
	}

	/** As the world state does each frame. */
	private static void follow(int x, int y) {
		GameCanvas.setPosition(hero, x, y);
		// One frame as the world runs it: place the hero, scroll toward whatever followTarget
		// holds, then advance the camera 60 ms.
		Camera.scrollTo(Camera.followTarget);
		Camera.update(60);
	}

	@Test
	public void mapsCountAsVisitedUntilTheWorldStartsAgain() {
		Camera.reset();
		Camera.loadMap(0);
		assertEquals(0, Camera.currentMap);
		assertTrue(Camera.isVisited(0));
		assertFalse(Camera.isVisited(1));
		Camera.loadMap(1);
		assertTrue(Camera.isVisited(0) && Camera.isVisited(1));
		Camera.reset();
		assertEquals(-1, Camera.currentMap);
		Camera.loadMap(1);
		assertFalse(Camera.isVisited(0));
	}

	@Test
	public void walkingStopsAtSolidTilesAndTheEdge() {
		Camera.loadMap(1);
		GameCanvas.setPosition(hero, 16, 18);
		int result = Camera.moveTo(hero, 30, 10, false, false);
		assertEquals(0x80 | 1, result);
		assertEquals(20, GameCanvas.getAttribute(hero, 4));
		assertEquals(16, GameCanvas.getAttribute(hero, 5));
		assertEquals(0x40 | 2, Camera.moveTo(hero, 20, 20, false, false));
		GameCanvas.setPosition(hero, 126, 96);
		assertEquals(0x80 | 1, Camera.moveTo(hero, 140, 96, false, false));
		assertEquals(128, GameCanvas.getAttribute(hero, 4));
		// The door in the bottom wall lets the walk through; tile (1, 7) is wall.
		GameCanvas.setPosition(hero, 80, 110);
		assertEquals(0x40 | 2, Camera.moveTo(hero, 80, 112, false, false));
		// The door is tile (80 / 16, 112 / 16) = (5, 7); making it tile 3 turns the same walk's
		// 0x40 result into 0x80.
		Camera.setTile(5, 7, 3);
		GameCanvas.setPosition(hero, 80, 110);
		// The 0xC3 mask keeps only the 0x80 and 0x40 bits and the low two bits, so other result
		// bits don't affect the check.
		assertEquals(0x80 | 2, Camera.moveTo(hero, 80, 112, false, false) & 0xC3);
	}

	@Test
	public void viewFollowsAndStopsAtTheMapEdges() {
		Camera.loadMap(0);
		Camera.scrollTo(hero);
		follow(16, 16);
		assertEquals(0, viewX());
		assertEquals(0, Camera.offsetY + Camera.scrollY);
		follow(200, 360);
		// Hero x plus half a 16-pixel tile minus half the screen puts the hero in the centre; 384
		// - height holds the view at the map's bottom edge.
		assertEquals(200 + 8 - GameCanvas.width / 2, viewX());
		assertEquals(384 - GameCanvas.height, Camera.offsetY + Camera.scrollY);
		assertEquals(0, Camera.offsetX % 16);
		assertEquals(Camera.offsetX / 16, Camera.tilesX[0]);
		Camera.focusOn(hero, true, false, 4);
		follow(240, 360);
		// With focusOn's 4, one frame moves the view just 4 pixels (200 + 8 to 200 + 12) although
		// the hero moved 40.
		assertEquals(200 + 12 - GameCanvas.width / 2, viewX());
		// A map narrower than the screen is centred.
		Camera.loadMap(1);
		assertEquals((160 - GameCanvas.width) >> 1, viewX());
		assertEquals(-1, Camera.tilesX[0]);
	}

	@Test
	public void shakeSwapsSidesAndFades() {
		Camera.loadMap(0);
		Camera.shakeAmount = 2;
		Camera.shakePhase = 0;
		Camera.update(60);
		assertEquals(1, Camera.shakePhase);
		// The phase steps once per 60 ms: 1 after the first update, then 1 + 7 = 8 after 420 ms
		// more, by which time the amount has reached 0.
		Camera.update(60 * 7);
		assertEquals(0, Camera.shakeAmount);
		assertEquals(8, Camera.shakePhase);
	}
}
