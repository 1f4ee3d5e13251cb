/*
 * Checks low-level GameCanvas services in the running game: startup finishing, archive and stream
 * reading, record storage, flags and variables, and small numeric helpers. Every test shares the
 * one game started by startGame.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameCanvasTest extends GameTestBase
{
	@BeforeClass
	public static void start() throws Exception {
		startGame();
	}

	@Test
	public void initRunsToItsEndAndTheLoopRuns() throws Exception {
		assertFalse(GameCanvas.loading);
		assertTrue(GameCanvas.width > 0 && GameCanvas.height > 0);
		// The icon's left edge leaves room for its 12-pixel width, the width of archive entry 0
		// below, plus a 2-pixel margin.
		assertEquals(GameCanvas.width - 12 - 2, GameCanvas.iconX);
		assertNotNull(GameLoop.objectTemplates);
		final long played = GameCanvas.playTime;
		// playTime rising within 10 s shows frames still run after init has finished.
		waitFor(new Condition() {
			public boolean holds() {
				return GameCanvas.playTime > played;
			}
		}, 10000);
	}

	@Test
	public void archiveEntriesAndArrays() throws Exception {
		GameCanvas.openArchive("/w.bin");
		byte[] icon = GameCanvas.loadBytes(null, 0);
		assertEquals('P', icon[1]);
		assertEquals(12, GameCanvas.loadImage(null, 0, 0, 0).getWidth());
		GameCanvas.closeArchive();
		// With no archive open, the path names the archive that entry 1 is read from.
		assertEquals(158, GameCanvas.loadImage("/w.bin", 1, 0, 0).getWidth());
		byte[] signatures = (byte[]) GameCanvas.readArray(GameCanvas.openStream("/functions.bin", -1), 1, 1);
		assertEquals(160, signatures.length);
		assertEquals((byte) 0x81, signatures[4]);
		assertEquals(9, signatures[53]);
	}

	@Test
	public void recordsKeepOneRecordAndAnEmptyOneCountsAsNone() throws Exception {
		DataOutputStream out = GameCanvas.openRecordOutput("probe", false);
		out.writeShort(1234);
		GameCanvas.closeRecord();
		assertTrue(GameCanvas.recordExists("probe"));
		DataInputStream in = GameCanvas.openRecordInput("probe");
		assertEquals(1234, in.readShort());
		// Rewriting a record with no data leaves it counted as missing, the same as a name never
		// written.
		GameCanvas.openRecordOutput("probe", false);
		GameCanvas.closeRecord();
		assertFalse(GameCanvas.recordExists("probe"));
		assertFalse(GameCanvas.recordExists("never"));
	}

	@Test
	public void variablesAndFlagsNotifyOnlyWhenAsked() {
		GameCanvas.setFlag(77, true, false);
		assertTrue(GameCanvas.getFlag(77));
		assertFalse(GameCanvas.getFlag(76));
		GameCanvas.setFlag(77, false, false);
		assertFalse(GameCanvas.getFlag(77));
		GameCanvas.setVariable(16, -1, true);
		// Notifying turns the stored -1 into 50; without notification the -1 stays.
		assertEquals(50, GameCanvas.getVariable(16));
		GameCanvas.setVariable(16, -1, false);
		assertEquals(-1, GameCanvas.getVariable(16));
		GameCanvas.setVariable(16, 35, false);
	}

	@Test
	public void bitMaskColourBlendAndListResize() {
		assertEquals(0xFF, GameCanvas.bitMask(8));
		// The delta applies to the whole colour as one number, not per channel; the mask drops any
		// bits above 24.
		assertEquals(0x808080, GameCanvas.blendColor(0, 0xFFFFFF, 50) & 0xFFFFFF, 0x010101);
		short[] list = GameCanvas.resize(new short[] { 1, 2 }, 4);
		assertArrayEquals(new short[] { 1, 2, 0, 0 }, list);
	}
}
