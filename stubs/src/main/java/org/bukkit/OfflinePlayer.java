// A stand-in for the Bukkit API, not the real one.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    // Name-based, as on an offline-mode server, so a name keeps its UUID from one start to the next.
    default UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + getName()).getBytes(StandardCharsets.UTF_8)); }

    default boolean hasPlayedBefore() { return Bukkit.server.seen.contains(getName()); }
}
