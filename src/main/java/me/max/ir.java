/*
 * Keeps numbered snapshots of every online player's inventory and armor in saves.yml and lets
 * /rinv put one back. onEnable loads the data, rotates saves.yml into up to three backup files,
 * writes the data back and starts a repeating task. On each run the task calls storeInv for each
 * online player, and storeInv writes the next free save number for that player. The saves and
 * current methods both find numbers by probing keys from 1 upward, and the two loadInv overloads
 * read a save back by number. All data access goes through getsaves, which loads the file lazily.
 */
package me.max;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class ir extends JavaPlugin {
	public final Logger logger = Logger.getLogger("Minecraft");
	public static Permission permission = null;
	File config = null;
	public File saves = null;
	public FileConfiguration savesc = null;
	public File useage = null;
	public FileConfiguration useagec = null;
	long savetime = 0L;
	List<String> list = new LinkedList<String>();

	/**
	 * Looks up the Vault Permission service and leaves the static permission field null when no
	 * provider is registered. onCommand calls permission.has for player senders.
	 */
	private boolean setupPermissions() {
		RegisteredServiceProvider<Permission> permissionProvider = getServer().getServicesManager().getRegistration(net.milkbowl.vault.permission.Permission.class);
		if (permissionProvider != null) {
			permission = permissionProvider.getProvider();
		}
		return (permission != null);
	}

	public void onEnable() {
		PluginDescriptionFile pdffile = this.getDescription();
		this.logger.info(pdffile.getName() + " Has Been Enabled!");

		setupPermissions();
		// saves.yml is read into memory before backupanderase deletes the file, so the savesaves
		// call below writes the in-memory content back to saves.yml.
		reloadData();
		reloadCustomConfig();
		this.config = new File(this.getDataFolder(), "config.yml");

		backupanderase(this.saves);

		// With copyDefaults on, values from the bundled saves.yml that reloadData set as defaults
		// are written out by the following savesaves.
		getsaves().options().copyDefaults(true);

		savesaves();
		if (!config.exists()) {
			saveDefaultConfig();
		}
		// Started last, after config.yml is in place, because the task period is read from
		// delayInMinutes.
		saveInvs();
	}

	public void onDisable() {
		PluginDescriptionFile pdffile = this.getDescription();
		this.logger.info(pdffile.getName() + " Has Been Disabled!");
	}

	public boolean onCommand(CommandSender Sender, Command cmd, String commandLabel, String[] args) {
		if (commandLabel.equalsIgnoreCase("rinv")) {
			boolean perm = false;
			// The console is always allowed. A player needs invrestore.use, or the isOp check lets ops
			// through.
			if (Sender instanceof Player) {

				Player player = (Player) Sender;
				if (permission.has(player, "invrestore.use")) {
					perm = true;
				}
			} else {
				perm = true;
			}
			if (args.length == 1) {
				Player p = null;
				for (Player player : this.getServer().getOnlinePlayers()) {
					if (player.getName().equalsIgnoreCase(args[0])) {
						p = player;
					}
				}
				// msg writes only to players, so a console sender gets no text here.
				if (p == null) {
					msg(Sender, "Player not found");
					return false;
				}
				if (!perm && !Sender.isOp()) {
					Sender.sendMessage(ChatColor.RED + "Sorry, you cannot use this");
					return false;
				}
				loadInv(p);
				return true;
			} else if (args.length == 2) {
				Player p = null;
				for (Player player : this.getServer().getOnlinePlayers()) {
					if (player.getName().equalsIgnoreCase(args[0])) {
						p = player;
					}
				}
				// Returning false with two arguments makes Bukkit show the command's usage instead
				// of a message.
				if (p == null) {
					return false;
				}

				if (!perm && !Sender.isOp()) {
					Sender.sendMessage(ChatColor.RED + "Sorry, you cannot use this");
					return false;
				}
				// A save number that is not numeric returns false, so the usage is shown.
				try {
					loadInv(p, Integer.parseInt(args[1]));
				} catch (NumberFormatException e) {
					return false;
				}
				return true;
			} else {
				msg(Sender, "Usage: /rInv <player> [savenumber]");
			}
		}
		return false;
	}

	private void storeInv(Player p) {
		ItemStack[] items = p.getInventory().getContents();
		ItemStack[] armor = p.getInventory().getArmorContents();
		int save;
		// The save number is picked before any key is written. Empty and air slots are skipped, so
		// the section made here keeps a save with no items and no armor under its number.
		save = saves(p.getUniqueId().toString(), ".armor");
		getsaves().createSection(p.getUniqueId() + "." + save);
		for (int i = 0; i < items.length; i++) {
			if ((items[i] != null) && (items[i].getType() != Material.AIR)) {
				getsaves().set(p.getUniqueId() + "." + save + ".items." + i, items[i]);
			}
		}

		for (int i = 0; i < armor.length; i++) {
			if ((armor[i] != null) && (armor[i].getType() != Material.AIR)) {
				getsaves().set(p.getUniqueId() + "." + save + ".armor." + i, armor[i]);
			}
		}
		// The whole file is written once per player, so each player's new snapshot is on disk
		// before the next player is stored.
		savesaves();
	}

	/**
	 * Restores the newest save, which current picks. With no saves, current returns 0. storeInv
	 * never writes under 0, so no key matches and the arrays keep what they held before the clear.
	 */
	private void loadInv(Player p) {
		ItemStack[] sitems = p.getInventory().getContents();
		ItemStack[] sarmor = p.getInventory().getArmorContents();
		p.getInventory().clear();
		// Only slots that have a stored key are overwritten in the array. Any other slot keeps the
		// value read before the inventory was cleared.
		for (int i = 0; i < 100; i++) {
			if (getsaves().getKeys(true).contains(p.getUniqueId() + "." + current(p.getUniqueId().toString(), ".armor") + ".items." + i)) {
				sitems[i] = getsaves().getItemStack(p.getUniqueId() + "." + current(p.getUniqueId().toString(), ".armor") + ".items." + i);
			}
		}
		for (int i = 0; i < 100; i++) {
			if (getsaves().getKeys(true).contains(p.getUniqueId() + "." + current(p.getUniqueId().toString(), ".armor") + ".armor." + i)) {
				sarmor[i] = getsaves().getItemStack(p.getUniqueId() + "." + current(p.getUniqueId().toString(), ".armor") + ".armor." + i);
			}
		}
		p.getInventory().setArmorContents(sarmor);
		p.getInventory().setContents(sitems);
	}

	/**
	 * Works the same way as the overload above, but reads save number i given by the command
	 * instead of the newest one.
	 */
	private void loadInv(Player p, int i) {
		ItemStack[] sitems = p.getInventory().getContents();
		ItemStack[] sarmor = p.getInventory().getArmorContents();
		p.getInventory().clear();
		for (int ii = 0; ii < 100; ii++) {
			if (getsaves().getKeys(true).contains(p.getUniqueId() + "." + i + ".items." + ii)) {
				sitems[ii] = getsaves().getItemStack(p.getUniqueId() + "." + i + ".items." + ii);
			}
		}
		for (int ii = 0; ii < 100; ii++) {
			if (getsaves().getKeys(true).contains(p.getUniqueId() + "." + i + ".armor." + ii)) {
				sarmor[ii] = getsaves().getItemStack(p.getUniqueId() + "." + i + ".armor." + ii);
			}
		}
		p.getInventory().setArmorContents(sarmor);
		p.getInventory().setContents(sitems);
	}

	private void saveInvs() {
		// The period is in ticks at 20 per second, so delayInMinutes = 5 gives 5 * 20 * 60 = 6000
		// ticks. The delay of 0 makes the first store happen right after enable.
		Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
			public void run() {
				long timeStart = Calendar.getInstance().getTimeInMillis();
				System.out.println("[InvRestore] Inventories storing");
				for (Player p : getServer().getOnlinePlayers()) {
					savetime += 400L;
					storeInv(p);
					if (getConfig().getBoolean("showPlayerMessage")) {
						// The number reported is the save storeInv just wrote. For example, if
						// saves 1 to 3 existed, storeInv writes 4 and current then returns 4.
						p.sendMessage(ChatColor.GREEN+"Your inventory has been saved, if you need to revert to this save, tell the staff that you need save number "+current(p.getUniqueId().toString(),""));
					}
				}
				long timeEnd = Calendar.getInstance().getTimeInMillis();
				System.out.println("[InvRestore] Inventories stored. Took " + (timeEnd - timeStart) + " milliseconds.");
			}
		}, 0L, getConfig().getLong("delayInMinutes") * 20L * 60L);
	}

	// Returns the first save number that does not exist yet for this player
	@SuppressWarnings("unchecked")
	private int saves(String s, String suffix) {
		// The loop ends once stop is set. If keys 1 and 2 exist but 3 does not, then at i = 3 stop
		// becomes 4 and save becomes 3. Then i++ makes i equal to stop and the loop exits,
		// returning 3.
		int stop = -1;
		int save = 1;
		for (int i = 1; i > stop; i++) {
			if (!getsaves().contains(s + "." + i)) {
				stop = i + 1;
				save = i;
			}
		}
		return save;
	}

	public int current(String s, String suffix) {
		// Returns the newest existing save number. It returns 0 when the player has no saves.
		return saves(s, suffix) - 1;
	}

	/**
	 * Copies saves.yml into the backup slots, with savesBackup1 the oldest and savesBackup3 the
	 * newest, then deletes the source. When saves.yml is absent, nothing is touched.
	 */
	private void backupanderase(File source) {

		File backup1 = new File(getDataFolder(), "savesBackup1.yml");
		File backup2 = new File(getDataFolder(), "savesBackup2.yml");
		File backup3 = new File(getDataFolder(), "savesBackup3.yml");

		if (!source.exists()) {
			return;
		}
		// When all three slots are used, each backup moves down one slot (3 to 2, 2 to 1),
		// dropping the old slot 1, and the current file becomes slot 3.
		if (backup3.exists()) { // shift backups
			try {
				if (backup1.exists()) {
					backup1.delete();

				}
				copy(backup2, backup1);
				if (backup2.exists()) {
					backup2.delete();
				}
				copy(backup3, backup2);
				if (backup3.exists()) {
					backup3.delete();
				}
				copy(source, backup3);
				System.out.println("InvRestore: Backup Successful!");

			} catch (IOException e) {
				System.out.println("[InvRestore] A backup-error occured");
			}
			source.delete();
			return;
		}
		// Otherwise the file goes into the first free slot. Because the checks run from slot 2
		// down to slot 1, existing slots 1 and 2 lead to slot 3, and an existing slot 1 alone
		// leads to slot 2.
		if (backup2.exists()) {
			try {
				copy(source, backup3);
				System.out.println("InvRestore: Backup Successful!");

			} catch (IOException e) {
				System.out.println("[InvRestore] A backup-error occured");
			}
			source.delete();
			return;
		}
		if (backup1.exists()) {
			try {
				copy(source, backup2);
				System.out.println("InvRestore: Backup Successful!");

			} catch (IOException e) {
				System.out.println("[InvRestore] A backup-error occured");
			}
			source.delete();
			return;
		}
		try {
			copy(source, backup1);
			System.out.println("InvRestore: Backup Successful!");

		} catch (IOException e) {
			System.out.println("[InvRestore] A backup error occured");
			e.printStackTrace();
		}
		source.delete();

	}

	/**
	 * Copies a file byte for byte through FileChannel.transferTo, using the source length read
	 * before the streams open.
	 */
	private static void copy(File source, File destination) throws IOException {
		long size = source.length();

		FileInputStream stream = new FileInputStream(source);
		@SuppressWarnings("resource")
		FileOutputStream ostream = new FileOutputStream(destination);

		FileChannel input = stream.getChannel();
		try {
			FileChannel output = ostream.getChannel();
			try {
				long position = 0L;
				// transferTo may move fewer bytes than asked, so the loop advances position until
				// size bytes have been copied.
				while (position < size) {
					position += input.transferTo(position, size - position, output);
				}
			} finally {
				output.close();
			}
		} finally {
			input.close();
			stream.close();
			ostream.close();
		}
	}

	/**
	 * Prefixes the text in red. For any non-player sender it sends nothing.
	 */
	private void msg(CommandSender sender, String s) {
		if (sender instanceof Player) {
			Player p = (Player) sender;

			p.sendMessage(ChatColor.RED + "InvRestore: " + s);
		}
	}

	/**
	 * Loads usage.yml from the data folder and sets the copy bundled in the jar, when present, as
	 * its defaults.
	 */
	private void reloadCustomConfig() {
		if (this.useage == null) {
			this.useage = new File(getDataFolder(), "usage.yml");
		}
		this.useagec = YamlConfiguration.loadConfiguration(this.useage);

		InputStream defConfigStream = getResource("usage.yml");
		if (defConfigStream != null) {
			@SuppressWarnings("deprecation")
			YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(defConfigStream);
			this.useagec.setDefaults(defConfig);
		}
	}

	/**
	 * Returns without writing if the data was never loaded. Write errors are logged and not
	 * thrown, so a failed save does not stop the caller.
	 */
	private void savesaves() {
		if ((this.savesc == null) || (this.saves == null)) {
			return;
		}
		try {
			getsaves().save(this.saves);
		} catch (IOException ex) {
			getLogger().log(Level.SEVERE, "Could not save config to " + this.saves, ex);
		} catch (Exception ex) {
			getLogger().log(Level.SEVERE, "Could not save config to " + this.saves, ex);
		}
	}

	/**
	 * Every read and write of the save data goes through here, which loads saves.yml on first use.
	 */
	private FileConfiguration getsaves() {
		if (this.savesc == null) {
			reloadData();
		}
		return this.savesc;
	}

	/**
	 * Rereads saves.yml from disk and drops any in-memory changes not yet saved. The bundled
	 * saves.yml, when present, becomes the defaults.
	 */
	private void reloadData() {
		if (this.saves == null) {
			this.saves = new File(getDataFolder(), "saves.yml");
		}
		this.savesc = YamlConfiguration.loadConfiguration(this.saves);

		InputStream defConfigStream = getResource("saves.yml");
		if (defConfigStream != null) {
			@SuppressWarnings("deprecation")
			YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(defConfigStream);
			this.savesc.setDefaults(defConfig);
		}
	}

}
