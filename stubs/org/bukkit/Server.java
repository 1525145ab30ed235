// Stand-in for a Bukkit server: loads the plug-in that plugin.yml names and takes console lines from standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Bukkit's Server is an interface with a separate console sender; this stub is a class and is
 * itself the console sender.
 */
public class Server implements CommandSender {
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final ServicesManager servicesManager = new ServicesManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final PluginDescriptionFile description;
	public final JavaPlugin plugin;

	public Server(File pluginsFolder) throws ReflectiveOperationException {
		// Each new Server replaces the static one, which restarts rely on; Bukkit refuses to set
		// its server a second time.
		Bukkit.server = this;
		servicesManager.register(Permission.class, new Permission());
		description = new PluginDescriptionFile(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
		plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.init(this, description, new File(pluginsFolder, description.getName()));
		plugin.onEnable();
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("plugins"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
			try {
				server.run(line.trim());
			} catch (RuntimeException e) {
				System.out.println("Could not run \"" + line + "\": " + e);
			}
		}
		server.stop();
	}

	public void stop() {
		plugin.onDisable();
	}

	public void run(String line) {
		String[] words = line.split(" +");
		Player player = words.length > 1 ? players.get(words[1]) : null;
		PlayerInventory inventory = player != null ? player.getInventory() : null;
		switch (words[0]) {
		case "join":
			players.put(words[1], new Player(words[1]));
			break;
		case "give":
			ItemStack[] items = inventory.getContents();
			items[Integer.parseInt(words[2])] = new ItemStack(Material.valueOf(words[3]), Integer.parseInt(words[4]));
			inventory.setContents(items);
			break;
		case "armor":
			ItemStack[] armor = inventory.getArmorContents();
			armor[Integer.parseInt(words[2])] = new ItemStack(Material.valueOf(words[3]), 1);
			inventory.setArmorContents(armor);
			break;
		case "clear":
			inventory.clear();
			break;
		case "inv":
			System.out.println(player.getName() + ": items " + Arrays.toString(inventory.getContents()) + " armor " + Arrays.toString(inventory.getArmorContents()));
			break;
		case "op":
			player.op = true;
			break;
		case "perm":
			player.permissions.add(words[2]);
			break;
		case "tick":
			for (int i = Integer.parseInt(words[1]); i > 0; i--) {
				scheduler.tick();
			}
			break;
		case "sudo":
			dispatchCommand(player, line.split(" +", 3)[2]);
			break;
		default:
			dispatchCommand(this, line);
		}
	}

	public void dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.split(" +");
		Map<String, Object> command = description.getCommands().get(words[0].toLowerCase());
		if (command == null) {
			sender.sendMessage("Unknown command");
			return;
		}
		try {
			if (!plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length))) {
				// The usage text is sent whole and unchanged; Bukkit replaces <command> in it with
				// the label and sends each line separately.
				sender.sendMessage((String) command.get("usage"));
			}
		} catch (RuntimeException e) {
			sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
			e.printStackTrace();
		}
	}

	public Player getPlayer(String name) {
		return players.get(name);
	}

	public Collection<Player> getOnlinePlayers() {
		return players.values();
	}

	public ServicesManager getServicesManager() {
		return servicesManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public boolean isOp() {
		return true;
	}

	public void sendMessage(String message) {
		System.out.println(message);
	}
}
