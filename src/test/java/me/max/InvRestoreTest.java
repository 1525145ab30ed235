/*
 * Drives the plug-in end to end through org.bukkit.Server: each test gets a fresh temporary
 * plugins folder and a Server over it, feeds it console lines through run(), and checks the
 * printed text and the YAML files written under InvRestore. Standard output goes to a buffer
 * before each test and back after, so every message sent to a player or the console becomes
 * searchable text. restart() disables the plug-in and builds a new Server over the same folder, so
 * saved files outlive it while joined players, ops and permissions do not.
 */
package me.max;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InvRestoreTest {
	/**
	 * The name-derived UUID of Steve, which the tests expect as the top-level key of each save in
	 * the YAML files; building this Player joins no one.
	 */
	static final String STEVE = new Player("Steve").getUniqueId().toString();
	/**
	 * Text that follows "[to <name>" in the notice after a save; tests append the save number and
	 * a newline.
	 */
	static final String SAVED = "] " + ChatColor.GREEN + "Your inventory has been saved, if you need to revert to this save, tell the staff that you need save number ";
	@TempDir
	File plugins;
	/**
	 * Kept so restoreStdout can put the real stream back after each test.
	 */
	final PrintStream stdout = System.out;
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	Server server;

	@BeforeEach
	void start() throws Exception {
		System.setOut(new PrintStream(out, true));
		server = new Server(plugins);
	}

	@AfterEach
	void restoreStdout() {
		System.setOut(stdout);
	}

	/**
	 * Clears the buffer first, so the result holds only what these lines printed, in order.
	 */
	String run(String... lines) {
		out.reset();
		for (String line : lines) {
			server.run(line);
		}
		return out.toString();
	}

	/**
	 * The new Server loads plugin.yml and enables the plug-in again over the same folder, but it
	 * starts with no players, so tests join again afterwards.
	 */
	void restart() throws Exception {
		server.stop();
		server = new Server(plugins);
	}

	FileConfiguration load(String name) {
		return YamlConfiguration.loadConfiguration(new File(plugins, "InvRestore/" + name));
	}

	/**
	 * Reads from a copy of Steve's slots; an empty slot gives the text "null".
	 */
	String slot(int index) {
		return String.valueOf(server.getPlayer("Steve").getInventory().getContents()[index]);
	}

	@Test
	void enableWritesConfigAndSaves() {
		assertEquals(5, load("config.yml").getLong("delayInMinutes"));
		assertTrue(load("config.yml").getBoolean("showPlayerMessage"));
		assertTrue(new File(plugins, "InvRestore/saves.yml").exists());
	}

	/**
	 * Passes when save number save exists in the file and save + 1 does not; the file name is the
	 * failure message.
	 */
	void assertNewestSave(String file, int save) {
		assertTrue(load(file).contains(STEVE + "." + save), file);
		assertFalse(load(file).contains(STEVE + "." + (save + 1)), file);
	}

	@Test
	void eachEnableFillsBackupsThenShiftsThem() throws Exception {
		// Round n joins, puts n dirt in slot 0 and runs one tick, which is expected to store save
		// n because numbering carries over restarts, then restarts; the asserts below check which
		// save each file ends with.
		for (int save = 1; save <= 4; save++) {
			run("join Steve", "give Steve 0 DIRT " + save, "tick 1");
			restart();
		}
		assertNewestSave("savesBackup1.yml", 2);
		assertNewestSave("savesBackup2.yml", 3);
		assertNewestSave("savesBackup3.yml", 4);
		assertNewestSave("saves.yml", 4);
	}

	@Test
	void timedSaveStoresEachPlayerUnderTheNextNumber() throws Exception {
		// The helmet goes to armor index 3, as PlayerInventory keeps armor boots first.
		String said = run("join Steve", "join Alex", "give Steve 0 DIAMOND 3", "armor Steve 3 IRON_HELMET", "tick 1");
		assertTrue(said.contains("[to Steve" + SAVED + "1\n"), said);
		assertTrue(said.contains("[to Alex" + SAVED + "1\n"), said);
		assertEquals("DIAMOND x 3", String.valueOf(load("saves.yml").getItemStack(STEVE + ".1.items.0")));
		assertEquals("IRON_HELMET x 1", String.valueOf(load("saves.yml").getItemStack(STEVE + ".1.armor.3")));
		// These ticks run at scheduler times 1 to 5999, after the first save at time 0; 5 minutes
		// is 6000 ticks at 20 a second, so no timed save is expected before time 6000.
		assertFalse(run("tick 5999").contains("storing"));
		restart();
		// Numbering carries on after a restart: the new Server's first save is expected to be 2.
		assertTrue(run("join Steve", "give Steve 0 DIRT 1", "tick 1").contains("[to Steve" + SAVED + "2\n"));
	}

	@Test
	void rinvRestoresTheNewestSaveIntoItsSlotsAfterARestart() throws Exception {
		// Save 1 holds only the dirt; the later items and armor are in place when "tick 6000"
		// reaches time 6000, where save 2 is expected.
		run("join Steve", "give Steve 0 DIRT 1", "tick 1", "give Steve 0 DIAMOND 3", "give Steve 5 STONE 64", "armor Steve 0 IRON_BOOTS", "armor Steve 3 IRON_HELMET", "tick 6000");
		String saved = run("inv Steve");
		restart();
		// The rejoined Steve starts empty, so the dump can only match if rinv with no number
		// brings back save 2.
		run("join Steve", "rinv Steve");
		assertEquals(saved, run("inv Steve"));
	}

	@Test
	void rinvWithANumberRestoresThatSaveAndKeepsOtherSlots() {
		// Save 1 holds stone in slot 5 only; save 2, taken after the clear, holds diamonds in slot
		// 0.
		run("join Steve", "give Steve 5 STONE 64", "tick 1", "clear Steve", "give Steve 0 DIAMOND 3", "tick 6000");
		assertFalse(run("clear Steve", "give Steve 7 DIRT 1", "rinv Steve 1").contains("/rInv"));
		// Restoring save 1 refills slot 5, leaves slot 0 empty and keeps the dirt in slot 7, so
		// only slots held in the save are written.
		assertEquals("STONE x 64 null DIRT x 1", slot(5) + " " + slot(0) + " " + slot(7));
		String before = run("inv Steve");
		// Neither 0 nor 9 names a save here, and the inventory is expected to stay as it was.
		run("rinv Steve 0", "rinv Steve 9");
		assertEquals(before, run("inv Steve"));
	}

	@Test
	void onlyTheConsoleOpsAndPermissionHoldersMayRestore() {
		run("join Steve", "join Alex", "join Op", "op Op", "give Steve 0 DIAMOND 3", "tick 1", "clear Steve");
		String refused = "[to Alex] " + ChatColor.RED + "Sorry, you cannot use this\n[to Alex] /rInv <player> [savenumber]\n";
		// Each refusal is two lines: the red refusal and the usage line that
		// Server.dispatchCommand adds when onCommand returns false.
		assertEquals(refused + refused, run("sudo Alex rinv Steve", "sudo Alex rinv Steve 1"));
		assertEquals("null", slot(0));
		// The Vault Permission service here answers from this set.
		run("perm Alex invrestore.use");
		// Plain "rinv" runs as the Server, whose isOp is always true; Op is an operator and Alex
		// now holds the permission.
		for (String restore : new String[] { "rinv Steve", "sudo Op rinv Steve", "sudo Alex rinv Steve" }) {
			assertFalse(run("clear Steve", restore).contains("/rInv"), restore);
			assertEquals("DIAMOND x 3", slot(0), restore);
		}
	}

	@Test
	void mistakesAreReported() {
		run("join Steve", "op Steve");
		assertTrue(run("sudo Steve rinv Nobody").contains(ChatColor.RED + "InvRestore: Player not found"));
		assertTrue(run("sudo Steve rinv").contains("InvRestore: Usage: /rInv <player> [savenumber]"));
		// A save number that is not a number gives only the usage line, with no error message.
		assertEquals("[to Steve] /rInv <player> [savenumber]\n", run("sudo Steve rinv Steve x"));
	}

	@Test
	void currentIsTheNewestSaveOrZero() {
		// The plug-in instance that the Server built from the main class in plugin.yml.
		ir plugin = (ir) server.plugin;
		// Before any save the test expects 0.
		assertEquals(0, plugin.current(STEVE, ""));
		// The first tick and the later tick at time 6000 each store a save, so 2 is expected as
		// the newest.
		run("join Steve", "give Steve 0 DIRT 1", "tick 1", "tick 6000");
		assertEquals(2, plugin.current(STEVE, ""));
	}
}
