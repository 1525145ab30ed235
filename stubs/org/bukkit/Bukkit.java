// Stand-in for Bukkit's Bukkit class: hands out the running stand-in Server.
package org.bukkit;

public class Bukkit {
	static Server server;

	public static Server getServer() {
		return server;
	}
}
