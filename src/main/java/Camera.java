public final class Camera
{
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
	public static int effectTimer;
	public static int effectPhase;

	public static int pixelsToTiles(int pixels) {
		return pixels / 16;
	}

	public static short[] createBuffer(int tiles) {
		return new short[tiles];
	}

	public static void loadMap(int area) {
	}

	public static boolean isVisited(int area) {
		return false;
	}

	public static void setTile(int x, int y, int tile) {
	}

	public static void reset() {
	}

	public static void scrollTo(int object) {
	}

	public static void update(int delta) {
	}

	public static void paint(boolean withObjects) {
	}

	public static void focusOn(int object, boolean unused1, boolean unused2, int speed) {
	}

	public static int moveTo(int object, int x, int y, boolean unused1, boolean unused2) {
		return 0;
	}

	public static void setObjectBounds(int object, int x, int y, int w, int h) {
	}
}
