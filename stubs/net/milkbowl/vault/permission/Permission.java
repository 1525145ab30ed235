// Stand-in for Vault's Permission service: answers from the permissions the stand-in Server granted a player.
package net.milkbowl.vault.permission;

import org.bukkit.entity.Player;

public class Permission {
	public boolean has(Player player, String permission) {
		return player.permissions.contains(permission);
	}
}
