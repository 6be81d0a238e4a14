/*
 * Counts deaths per player UUID in data.yml. When a player's count reaches the configured maximum,
 * the plugin kicks them and bans their name. On join, the plugin reports the player's stored
 * count. /undeath resets a count to zero and pardons the name, and /deathlimiter reload rereads
 * config.yml. The death, join and undeath paths reread data.yml before each read or single-key
 * write, so the file holds the authoritative counts. The playerDeaths map is only written back in
 * bulk on disable and on reload.
 */
package com.Welbetix.deathlimiter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class DeathLimiter extends JavaPlugin implements Listener {

    private FileConfiguration config;
    private File dataFile;
    private FileConfiguration dataConfig;
    /**
     * Filled on join, death and /undeath and never cleared on quit; its only reader is
     * saveAllPlayerData, which copies every entry into data.yml.
     */
    private Map<UUID, Integer> playerDeaths;
    
    // Configuration variables
    private String banMessage;
    private int maxDeaths;
    private boolean broadcastBan;
    private boolean notifyOnJoin;
    private String joinNotification;
    private boolean notifyOnDeath;
    private String deathNotification;

    /**
     * Order matters here: config must be assigned before loadConfig reads it, and dataFile must
     * exist before the event handlers registered below can use it.
     */
    @Override
    public void onEnable() {
        // Save default config if it doesn't exist
        saveDefaultConfig();
        
        // Initialize config
        config = getConfig();
        
        // Initialize player deaths map
        playerDeaths = new HashMap<>();
        
        // Setup data.yml
        setupDataFile();
        
        // Load configuration values
        loadConfig();
        
        // Register events
        getServer().getPluginManager().registerEvents(this, this);
        
        // Register commands
        getCommand("undeath").setExecutor(new UndeathCommand());
        
        getLogger().info("DeathLimiter has been enabled!");
    }

    @Override
    public void onDisable() {
        // Save all player data before disabling
        saveAllPlayerData();
        getLogger().info("DeathLimiter has been disabled!");
    }
    
    private void setupDataFile() {
        dataFile = new File(getDataFolder(), "data.yml");
        
        // If creation fails, the error is logged and the load below still runs.
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                getLogger().severe("Could not create data.yml file!");
                e.printStackTrace();
            }
        }
        
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
    }
    
    private void loadConfig() {
        // Load configuration values with defaults
        maxDeaths = config.getInt("max-deaths", 3);
        // The default message embeds maxDeaths, so max-deaths must be read first; with the default
        // of 3, the text ends in "(&43&c)." before '&' codes become colour codes.
        banMessage = ChatColor.translateAlternateColorCodes('&', 
            config.getString("ban-message", "&cYou have been banned for exceeding the maximum number of deaths (&4" + maxDeaths + "&c)."));
        broadcastBan = config.getBoolean("broadcast-ban", true);
        notifyOnJoin = config.getBoolean("notify-on-join", true);
        // The {deaths} and {max-deaths} placeholders survive colour translation and are filled in
        // each time a message is sent.
        joinNotification = ChatColor.translateAlternateColorCodes('&', 
            config.getString("join-notification", "&7You have &c{deaths}&7/&c{max-deaths} &7deaths."));
        notifyOnDeath = config.getBoolean("notify-on-death", true);
        deathNotification = ChatColor.translateAlternateColorCodes('&', 
            config.getString("death-notification", "&7You have &c{deaths}&7/&c{max-deaths} &7deaths. Be careful!"));
    }
    
    /**
     * Rereads the file and replaces the dataConfig field on every call, so callers such as
     * onPlayerJoin can inspect this fresh copy afterwards; a missing key yields 0.
     */
    private int loadPlayerDeathCount(UUID uuid) {
        // Reload data config to ensure we have fresh data
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        return dataConfig.getInt("player-deaths." + uuid.toString(), 0);
    }
    
    /**
     * Writes the cached counts into the last loaded copy without rereading the file, so any other
     * keys in that copy are saved as they were.
     */
    private void saveAllPlayerData() {
        for (Map.Entry<UUID, Integer> entry : playerDeaths.entrySet()) {
            dataConfig.set("player-deaths." + entry.getKey().toString(), entry.getValue());
        }
        
        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            getLogger().severe("Could not save player data to data.yml!");
            e.printStackTrace();
        }
    }
    
    /**
     * Rereading before setting means only this UUID's key differs from what is on disk; the whole
     * file is then written synchronously on the calling thread.
     */
    private void savePlayerDeath(UUID uuid, int deaths) {
        // Reload config to ensure we're working with fresh data
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        
        // Set the death count
        dataConfig.set("player-deaths." + uuid.toString(), deaths);
        
        try {
            dataConfig.save(dataFile);
            getLogger().info("Saved death count for " + uuid.toString() + ": " + deaths);
        } catch (IOException e) {
            getLogger().severe("Could not save player death to data.yml!");
            e.printStackTrace();
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        
        // Check if player has exemption permission
        if (player.hasPermission("deathlimiter.exempt")) {
            return;
        }
        
        UUID uuid = player.getUniqueId();
        
        // Load current death count and increment
        int deaths = loadPlayerDeathCount(uuid);
        deaths++;
        playerDeaths.put(uuid, deaths);
        
        // Update death count in data.yml
        savePlayerDeath(uuid, deaths);
        
        // Notify player of death count if enabled
        if (notifyOnDeath) {
            // Example: with 3 deaths and a maximum of 5, the player sees "You have 3/5 deaths. Be
            // careful!" in colour.
            String message = deathNotification
                .replace("{deaths}", String.valueOf(deaths))
                .replace("{max-deaths}", String.valueOf(maxDeaths));
            player.sendMessage(message);
        }
        
        // Check if player has reached max deaths
        if (deaths >= maxDeaths) {
            // Schedule task to run on the next tick
            Bukkit.getScheduler().runTask(this, () -> {
                // Kick the player
                player.kickPlayer(banMessage);
                
                // Ban the player by name
                Bukkit.getBanList(BanList.Type.NAME).addBan(
                    player.getName(),
                    banMessage,
                    null,
                    "DeathLimiter"
                );
                
                // Broadcast if enabled
                if (broadcastBan) {
                    // Runs in the task that runTask schedules for the next server tick, after the
                    // kick and a name ban with a null expiry and "DeathLimiter" as its source.
                    Bukkit.broadcastMessage(ChatColor.RED + player.getName() + " has been banned for exceeding the maximum number of deaths (" + maxDeaths + ").");
                }
                
                getLogger().info(player.getName() + " has been banned for exceeding the death limit.");
            });
        }
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        
        // Load player's death count from data.yml
        int deaths = loadPlayerDeathCount(uuid);
        // Caches the stored count, or 0 when no key exists.
        playerDeaths.put(uuid, deaths);
        
        // Ensure player is in data.yml even if they have 0 deaths
        if (!dataConfig.contains("player-deaths." + uuid.toString())) {
            savePlayerDeath(uuid, 0);
            getLogger().info("New player " + player.getName() + " added to data.yml with 0 deaths.");
        } else {
            getLogger().info(player.getName() + " joined with " + deaths + " deaths.");
        }
        
        // Notify player of their death count if enabled
        if (notifyOnJoin) {
            // Uses the count read at join time, the same value just cached.
            String message = joinNotification
                .replace("{deaths}", String.valueOf(deaths))
                .replace("{max-deaths}", String.valueOf(maxDeaths));
            player.sendMessage(message);
        }
    }
    
    /**
     * Handles /deathlimiter for this plugin; the permission check comes before argument parsing,
     * and any other command name returns false.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("deathlimiter")) {
            if (!sender.hasPermission("deathlimiter.reload")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                return true;
            }
            
            // Cached counts are saved first so they survive the reload. The config field is
            // reassigned after reloadConfig so that loadConfig reads the new values; data.yml
            // itself is reread on its next access.
            if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                // Save all current player data before reloading
                saveAllPlayerData();
                
                // Reload configuration
                reloadConfig();
                config = getConfig();
                loadConfig();
                
                sender.sendMessage(ChatColor.GREEN + "DeathLimiter configuration reloaded!");
                sender.sendMessage(ChatColor.YELLOW + "Max deaths is now: " + maxDeaths);
                return true;
            }
            
            sender.sendMessage(ChatColor.YELLOW + "Usage: /deathlimiter reload");
            return true;
        }
        
        return false;
    }
    
    // Command executor for /undeath command
    private class UndeathCommand implements CommandExecutor {
        /**
         * Resets a player's count and pardons their name. The sender needs deathlimiter.undeath
         * and must give a name as the first argument. An online exact match supplies the UUID;
         * otherwise the name is looked up as an offline player, who must have played before.
         */
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // Check if sender has permission
            if (!sender.hasPermission("deathlimiter.undeath")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                return true;
            }
            
            // Check if player name is provided
            if (args.length < 1) {
                sender.sendMessage(ChatColor.RED + "Usage: /undeath <player>");
                return true;
            }
            
            // The ban is later pardoned under this typed name, not a name taken from the resolved
            // player.
            String playerName = args[0];
            Player targetPlayer = Bukkit.getPlayerExact(playerName);
            UUID uuid = null;
            
            // Check if player is online
            if (targetPlayer != null) {
                uuid = targetPlayer.getUniqueId();
            } else {
                // Try to find offline player
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerName);
                if (offlinePlayer.hasPlayedBefore()) {
                    uuid = offlinePlayer.getUniqueId();
                }
            }
            
            // Check if player UUID was found
            if (uuid == null) {
                sender.sendMessage(ChatColor.RED + "Player not found!");
                return true;
            }
            
            // Reset death count
            playerDeaths.put(uuid, 0);
            
            // Update data.yml
            savePlayerDeath(uuid, 0);
            
            // Unban the player if they were banned
            Bukkit.getBanList(BanList.Type.NAME).pardon(playerName);
            
            // The pardon is attempted whether or not a ban exists, and this message is sent in
            // both cases; an online player is not otherwise notified.
            sender.sendMessage(ChatColor.GREEN + "Death count reset for " + playerName + "! They have been unbanned if they were banned.");
            return true;
        }
    }
}
