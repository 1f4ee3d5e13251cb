public final class ItemStore
{
	// ---- G. Party, items and the world ----
	public static boolean menuActive;
	public static boolean menuRequested;
	public static int menuState;
	public static boolean overlayVisible;
	public static int followerId = -1;
	public static short[] spawnQueue = new short[64];
	public static int spawnCount;
	public static int eventId = -1;
	public static int autosaveTimer;
	public static short[] savedStats = new short[18];
	public static int[] slotCache = new int[16];
	public static int selectedSlot = -1;
	public static int[] memberIds = new int[24];
	public static int[] memberData = new int[24];
	public static int[] memberTeams = new int[24];
	public static long waitUntil;
	public static boolean waitHeld;

	public static void newGame() {
	}

	public static void loadWorld() {
	}

	public static void resetWorld() {
	}

	public static void loadArea(int area) {
	}

	public static void update() {
	}

	public static void updateWorld(int delta) {
	}

	public static void paint() {
	}

	public static void paintOverlay() {
	}

	public static void openMenu() {
	}

	public static boolean toggleMenu(boolean open) {
		return false;
	}

	public static boolean isSelecting() {
		return false;
	}

	public static void setMode(int mode, boolean unused) {
	}

	public static void selectParty(int party) {
	}

	public static void addItem(int item, int count, int unused) {
	}

	public static void removeItem(int item, int count) {
	}

	public static void useItem(int item) {
	}

	public static int countItems(int item, int unused1, int unused2) {
		return 0;
	}

	public static void endWait() {
	}

	public static void setLeader(int member, boolean unused1, boolean unused2) {
	}

	public static void setFormation(int formation) {
	}

	public static void addMember(int object, int slot) {
	}

	public static void addMember(int object) {
	}

	public static void removeMember(int object) {
	}

	public static int moveMember(int object, int x, int y, int direction, boolean unused1, boolean unused2) {
		return 0;
	}

	public static void setMemberState(int object, int memberState) {
	}

	public static void selectMember(int object) {
	}

	public static int getMemberSlot(int object) {
		return -1;
	}

	public static int findMember(int unused1, int unused2) {
		return -1;
	}

	public static void swapMembers(int first, int second) {
	}

	public static int addMemberObject(int object, boolean unused) {
		return 0;
	}

	public static void removeMemberObject(int object) {
	}

	public static boolean isMember(int slot) {
		return false;
	}

	public static int memberIndexOf(int object) {
		return -1;
	}

	public static void attachFollower(int object) {
	}

	public static boolean canReach(int object, int x, int y) {
		return false;
	}

	// ---- H. Battle ----
	public static boolean inBattle;
	public static boolean pauseAllowed;
	public static int[] damageQueue = new int[72];
	public static int defeatedCount;
	public static int[] particleOwners = new int[24];
	public static short[][] effectLists;
	public static int effectCount;
	public static byte[] slots;
	public static short[] baseHealth;
	public static short[] baseMagic;
	public static short[] baseAttack;
	public static short[] baseDefense;
	public static short[] baseSpeed;
	public static byte[] levelScaling;
	public static short[] levelThresholds;
	public static short[] teamOffsets;
	public static int lastGold;
	public static int lastExperience;
	public static int lastScore;
	public static int lastTurn;

	public static void startEncounter(int encounter, int unused) {
	}

	public static void loadBattle() {
	}

	public static void startBattle() {
	}

	public static void endBattle() {
	}

	public static void updateBattle(int delta) {
	}

	public static void paintBattle() {
	}

	public static int attack(int member, int thread, int target, int unused1, int unused2) {
		return 0;
	}

	public static void setTarget(int member) {
	}

	public static int getStat(int member, int stat) {
		return 0;
	}

	public static void setStat(int member, int stat, int value) {
	}

	public static void setStats(int member, int first, int second, int third) {
	}

	public static void nextTurn() {
	}

	public static void setAuto(int member, boolean auto) {
	}

	public static void resolveTurn() {
	}

	public static int aliveCount() {
		return 0;
	}

	public static boolean isAlive(int member) {
		return false;
	}

	public static int castSpell(int member, int spell) {
		return 0;
	}

	public static int useSkill(int member, boolean unused) {
		return 0;
	}

	public static void configure(short[] args) {
	}

	public static void resetStats() {
	}
}
