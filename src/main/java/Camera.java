import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The map view. maps.bin entry 0 holds the tile kinds: a colour (ints) and a solid byte (bytes)
 * for each; entry 1 + n is map n: its width and height in tiles (shorts), then its tiles (bytes,
 * row by row). The view's left edge is offsetX + scrollX, offsetX in whole tiles and scrollX the
 * pixels past it; a shake moves the picture, not the view.
 */
public final class Camera
{
	// The map column (row) shown in each column (row) of the view, -1 off the map.
	public static short[] tilesX;
	public static short[] tilesY;
	public static int viewTilesX;
	public static int viewTilesY;
	public static int currentMap = -1;
	public static int offsetX;
	public static int offsetY;
	public static int scrollX;
	public static int scrollY;
	public static int followTarget = -1;
	public static int shakeAmount;
	public static int shakeTimer;
	public static int shakePhase;
	private static int[] tileColors;
	private static byte[] solidTiles;
	private static int mapWidth;
	private static int mapHeight;
	private static byte[] tiles;
	// Bit n: map n was loaded since the world began (a load with no current map).
	private static int visitedMaps;
	private static int targetX;
	private static int targetY;
	// Pixels the view moves a 60 ms frame towards its target; 0 jumps there.
	private static int scrollSpeed;
	// x, y, w, h of each object as updateBounds gives them; a negative w means none.
	private static int[] bounds = new int[64 * 4];
	private static short[] order = new short[64];
	private static final int WALK_STEP = 4;

	/** The most tiles that a span of so many pixels can touch. */
	public static int pixelsToTiles(int pixels) {
		return (pixels + 30) >> 4;
	}

	public static short[] createBuffer(int tiles) {
		return new short[tiles];
	}

	/**
	 * Loads the map and places the view on the followed object. Objects on the map left behind
	 * release their animations before those on the new map load theirs, deferred into one pass.
	 */
	public static void loadMap(int area) {
		DataInputStream stream = GameCanvas.openStream("/maps.bin", 0);
		tileColors = (int[]) GameCanvas.readArray(stream, 4, 1);
		solidTiles = (byte[]) GameCanvas.readArray(stream, 1, 1);
		stream = GameCanvas.openStream("/maps.bin", 1 + area);
		short[] size = (short[]) GameCanvas.readArray(stream, 2, 1);
		mapWidth = size[0];
		mapHeight = size[1];
		tiles = (byte[]) GameCanvas.readArray(stream, 1, 2);
		int previous = currentMap;
		if (previous == -1) {
			visitedMaps = 0;
		}
		currentMap = area;
		visitedMaps |= 1 << area;
		if ((previous != -1) && (previous != area)) {
			for (int object = 0; object < GameCanvas.objects.length; object++) {
				if ((GameCanvas.objects[object] != null) && (GameCanvas.getProperty(object, 1) == previous)) {
					GameLoop.unloadObjectAnimations(object);
				}
			}
		}
		GameLoop.setDeferredLoading(false);
		for (int object = 0; object < GameCanvas.objects.length; object++) {
			if ((GameCanvas.objects[object] != null) && (GameCanvas.getProperty(object, 1) == area)) {
				GameLoop.loadWalkAnimations(object, -1, true, GameLoop.getState(), false);
			}
		}
		GameLoop.loadDeferredAnimations();
		GameLoop.setDeferredLoading(true);
		scrollSpeed = 0;
		targetX = clamp(0, GameCanvas.width, mapWidth << 4);
		targetY = clamp(0, GameCanvas.height, mapHeight << 4);
		scrollTo(followTarget);
		update(0);
	}

	public static boolean isVisited(int area) {
		return (visitedMaps >> area & 1) != 0;
	}

	/** Changes a tile of the current map, in tiles; a reload brings the map's own back. */
	public static void setTile(int x, int y, int tile) {
		tiles[y * mapWidth + x] = (byte) tile;
	}

	/** No map, no visited maps, no followed object, no shake. */
	public static void reset() {
		currentMap = -1;
		visitedMaps = 0;
		followTarget = -1;
		shakeAmount = 0;
		shakeTimer = 0;
		shakePhase = 0;
		scrollSpeed = 0;
		offsetX = offsetY = scrollX = scrollY = 0;
	}

	/**
	 * Follows an object: the view aims to centre on it, held inside the map; a map smaller than
	 * the screen is centred. -1 follows none and leaves the view where it aims.
	 */
	public static void scrollTo(int object) {
		followTarget = object;
		if ((object != -1) && (GameCanvas.objects[object] != null)) {
			targetX = clamp(GameCanvas.getAttribute(object, 4) + 8 - (GameCanvas.width >> 1), GameCanvas.width, mapWidth << 4);
			targetY = clamp(GameCanvas.getAttribute(object, 5) + 8 - (GameCanvas.height >> 1), GameCanvas.height, mapHeight << 4);
		}
	}

	private static int clamp(int view, int size, int mapSize) {
		if (mapSize <= size) {
			return (mapSize - size) >> 1;
		}
		return GameCanvas.max(0, GameCanvas.min(view, mapSize - size));
	}

	/**
	 * Moves the view towards its target, plays the shake and the objects on the map, and fills
	 * the tile buffers. A shake swaps sides every 60 ms (shakePhase) and loses a pixel every four.
	 */
	public static void update(int delta) {
		int step = scrollSpeed * GameLoop.toFrames(delta, 60, 5);
		int viewX = approach(offsetX + scrollX, targetX, step);
		int viewY = approach(offsetY + scrollY, targetY, step);
		offsetX = viewX & ~15;
		scrollX = viewX - offsetX;
		offsetY = viewY & ~15;
		scrollY = viewY - offsetY;
		if (shakeAmount > 0) {
			for (shakeTimer += delta; (shakeTimer >= 60) && (shakeAmount > 0); shakeTimer -= 60) {
				if ((++shakePhase & 3) == 0) {
					shakeAmount--;
				}
			}
		}
		for (int column = 0; column < viewTilesX; column++) {
			int tile = (offsetX >> 4) + column;
			tilesX[column] = (short) ((tile >= 0) && (tile < mapWidth) ? tile : -1);
		}
		for (int row = 0; row < viewTilesY; row++) {
			int tile = (offsetY >> 4) + row;
			tilesY[row] = (short) ((tile >= 0) && (tile < mapHeight) ? tile : -1);
		}
		for (int object = 0; object < GameCanvas.objects.length; object++) {
			if ((currentMap != -1) && (GameCanvas.objects[object] != null) && (GameCanvas.getProperty(object, 1) == currentMap)) {
				GameCanvas.updateObject(object, delta);
			}
		}
	}

	private static int approach(int from, int to, int step) {
		if (step <= 0) {
			return to;
		}
		return from < to ? GameCanvas.min(from + step, to) : GameCanvas.max(from - step, to);
	}

	/**
	 * The tiles, then the objects on the map in view from the highest y down (the lower drawn
	 * over the higher), through GameCanvas.paintObject.
	 */
	public static void paint(boolean withObjects) {
		Graphics graphics = GameCanvas.graphics;
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		if (currentMap == -1) {
			return;
		}
		int shake = GameCanvas.max(shakeAmount, 0);
		int left = offsetX + scrollX + ((shakePhase & 1) == 0 ? shake : -shake);
		int top = offsetY + scrollY + ((shakePhase & 2) == 0 ? shake : -shake);
		for (int row = 0; row < viewTilesY; row++) {
			for (int column = 0; column < viewTilesX; column++) {
				if ((tilesX[column] != -1) && (tilesY[row] != -1)) {
					graphics.setColor(tileColors[tiles[tilesY[row] * mapWidth + tilesX[column]]]);
					graphics.fillRect((tilesX[column] << 4) - left, (tilesY[row] << 4) - top, 16, 16);
				}
			}
		}
		if (!withObjects) {
			return;
		}
		int count = 0;
		for (int object = 0; object < GameCanvas.objects.length; object++) {
			int at = object << 2;
			if ((GameCanvas.objects[object] != null) && (GameCanvas.getProperty(object, 1) == currentMap)
					&& ((bounds[at + 2] < 0) || ((bounds[at] + bounds[at + 2] >= left) && (bounds[at] < left + GameCanvas.width) && (bounds[at + 1] + bounds[at + 3] >= top) && (bounds[at + 1] < top + GameCanvas.height)))) {
				int y = GameCanvas.getAttribute(object, 5);
				int index = count++;
				for (; (index > 0) && (GameCanvas.getAttribute(order[index - 1], 5) > y); index--) {
					order[index] = order[index - 1];
				}
				order[index] = (short) object;
			}
		}
		for (int index = 0; index < count; index++) {
			// A marker may remove its object while the objects are drawn.
			if (GameCanvas.objects[order[index]] != null) {
				GameCanvas.paintObject(order[index], GameCanvas.getAttribute(order[index], 4) - left, GameCanvas.getAttribute(order[index], 5) - top);
			}
		}
	}

	/** Follows an object, moving speed pixels a frame towards it (0 jumps). */
	public static void focusOn(int object, boolean unused1, boolean unused2, int speed) {
		scrollSpeed = speed;
		scrollTo(object);
	}

	/**
	 * One step of an object walking to (x, y): up to 4 pixels on each axis, x first, its 16-pixel
	 * footprint kept off solid tiles and inside the map, a blocked step shortened to fit. Answers
	 * the direction of the step (0 up, 1 right, 2 down, 3 left; property 4 when it does not move),
	 * with 0x40 when it stands at the point and 0x80 when a solid tile stopped it.
	 */
	public static int moveTo(int object, int x, int y, boolean unused1, boolean unused2) {
		int fromX = GameCanvas.getAttribute(object, 4);
		int fromY = GameCanvas.getAttribute(object, 5);
		int result = 0;
		int moveX = GameCanvas.max(-WALK_STEP, GameCanvas.min(x - fromX, WALK_STEP));
		for (; (moveX != 0) && isSolid(fromX + moveX, fromY); moveX -= moveX > 0 ? 1 : -1) {
			result = 0x80;
		}
		int moveY = GameCanvas.max(-WALK_STEP, GameCanvas.min(y - fromY, WALK_STEP));
		for (; (moveY != 0) && isSolid(fromX + moveX, fromY + moveY); moveY -= moveY > 0 ? 1 : -1) {
			result = 0x80;
		}
		GameCanvas.setPosition(object, fromX + moveX, fromY + moveY);
		if ((fromX + moveX == x) && (fromY + moveY == y)) {
			result |= 0x40;
		}
		if ((moveX == 0) && (moveY == 0)) {
			return result | GameCanvas.getProperty(object, 4);
		}
		if (Math.abs(moveX) >= Math.abs(moveY)) {
			return result | (moveX > 0 ? 1 : 3);
		}
		return result | (moveY > 0 ? 2 : 0);
	}

	/** Whether a footprint at (x, y) leaves the map or touches a solid tile. */
	private static boolean isSolid(int x, int y) {
		if ((x < 0) || (y < 0) || (x + 16 > mapWidth << 4) || (y + 16 > mapHeight << 4)) {
			return true;
		}
		for (int row = y >> 4; row <= (y + 15) >> 4; row++) {
			for (int column = x >> 4; column <= (x + 15) >> 4; column++) {
				if (solidTiles[tiles[row * mapWidth + column]] != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/** Kept for paint, which skips objects whose bounds lie out of view. */
	public static void setObjectBounds(int object, int x, int y, int w, int h) {
		int at = object << 2;
		bounds[at] = x;
		bounds[at + 1] = y;
		bounds[at + 2] = w;
		bounds[at + 3] = h;
	}
}
