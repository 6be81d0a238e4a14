// A stand-in for the Bukkit API, not the real one.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender implements OfflinePlayer {
    public Player(String name, Collection<String> permissions) { super(name, permissions); }

    public void kickPlayer(String message) {
        sendMessage("kicked: " + message);
        Bukkit.getOnlinePlayers().remove(this);
    }
}
