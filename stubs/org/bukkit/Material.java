// Stand-in for Bukkit's Material: a few item and armor types.
package org.bukkit;

public enum Material {
	AIR, DIAMOND, STONE, DIRT, IRON_BOOTS, IRON_LEGGINGS, IRON_CHESTPLATE, IRON_HELMET
}
