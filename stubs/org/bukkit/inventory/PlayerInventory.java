// Stand-in for Bukkit's PlayerInventory: 36 slots and 4 armor slots, boots first.
package org.bukkit.inventory;

import java.util.Arrays;

/**
 * Oversized arrays passed to the setters are silently truncated, unlike Bukkit, which throws.
 */
public class PlayerInventory {
	private ItemStack[] contents = new ItemStack[36];
	private ItemStack[] armor = new ItemStack[4];

	public ItemStack[] getContents() {
		return contents.clone();
	}

	public ItemStack[] getArmorContents() {
		return armor.clone();
	}

	public void setContents(ItemStack[] items) {
		contents = Arrays.copyOf(items, 36);
	}

	public void setArmorContents(ItemStack[] items) {
		armor = Arrays.copyOf(items, 4);
	}

	public void clear() {
		contents = new ItemStack[36];
		armor = new ItemStack[4];
	}
}
