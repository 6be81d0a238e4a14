// A stand-in for the Bukkit API, not the real one.
package org.bukkit.command;

import java.util.Collection;

public class CommandSender {
    private final String name;
    private final Collection<String> permissions;

    // Null permissions: the console, which has them all.
    public CommandSender(String name, Collection<String> permissions) {
        this.name = name;
        this.permissions = permissions;
    }

    public String getName() { return name; }

    public boolean hasPermission(String permission) { return permissions == null || permissions.contains(permission); }

    // Printed with who gets it, colour codes left out.
    public void sendMessage(String message) { System.out.println("[" + name + "] " + message.replaceAll("\u00a7.", "")); }
}
