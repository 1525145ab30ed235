// Stand-in for Bukkit's Command: the command that the stand-in Server hands to onCommand.
package org.bukkit.command;

public class Command {
}
