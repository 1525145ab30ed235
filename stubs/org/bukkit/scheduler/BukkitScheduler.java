// Stand-in for Bukkit's scheduler: repeating tasks run as the stand-in Server's ticks pass.
package org.bukkit.scheduler;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private final Map<Runnable, long[]> tasks = new LinkedHashMap<Runnable, long[]>();
	private long now;

	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		tasks.put(task, new long[] { now + delay, period });
		// The id is the task count, where Bukkit gives each task a fresh id.
		return tasks.size();
	}

	public void tick() {
		for (Map.Entry<Runnable, long[]> task : tasks.entrySet()) {
			long[] time = task.getValue();
			if (time[0] <= now) {
				time[0] = now + time[1];
				task.getKey().run();
			}
		}
		now++;
	}
}
