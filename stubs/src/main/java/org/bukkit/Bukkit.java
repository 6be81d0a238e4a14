// A stand-in for the Bukkit server and API, not the real one: it loads the jars in plugins/ and
// reads console lines (see the README).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Bukkit {
    static Bukkit server;

    private final File dir;
    private final CommandSender console = new CommandSender("CONSOLE", null);
    private final Map<String, Player> online = new HashMap<>();
    final Set<String> seen = new HashSet<>();
    private final BanList bans = new BanList();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Runnable> tasks = new ArrayList<>();

    public Bukkit(File dir) {
        this.dir = dir;
        server = this;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
        Bukkit bukkit = new Bukkit(new File("."));
        File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            bukkit.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Bukkit.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            bukkit.command(line);
        }
        bukkit.stop();
    }

    // Reads plugin.yml through the loader, creates its main class and enables it.
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws ReflectiveOperationException {
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(new File(dir, "plugins/" + description.get("name")), ((Map<String, Object>) description.get("commands")).keySet());
        plugins.add(plugin);
        plugin.onEnable();
    }

    // One console line, then one tick: the tasks scheduled meanwhile run.
    public void command(String line) {
        String[] words = line.trim().split("\\s+");
        boolean byPlayer = words.length > 1 && words[1].startsWith("/");
        try {
            if (words[0].isEmpty()) {
                return;
            } else if (words[0].equals("join") && words.length > 1) {
                join(words[1], Arrays.asList(words).subList(2, words.length));
            } else if (words[0].equals("die") && words.length > 1) {
                fire(new PlayerDeathEvent(online(words[1])));
            } else if (byPlayer) {
                dispatch(online(words[0]), words[1].substring(1), Arrays.copyOfRange(words, 2, words.length));
            } else {
                dispatch(console, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
            List<Runnable> due = new ArrayList<>(tasks);
            tasks.clear();
            due.forEach(Runnable::run);
        } catch (Exception e) {
            console.sendMessage(String.valueOf(e instanceof InvocationTargetException ? e.getCause() : e));
        }
    }

    public void stop() { plugins.forEach(JavaPlugin::onDisable); }

    private Player online(String name) {
        Player player = online.get(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private void join(String name, List<String> permissions) throws ReflectiveOperationException {
        if (bans.reasons.containsKey(name)) {
            new CommandSender(name, null).sendMessage("join refused: " + bans.reasons.get(name));
            return;
        }
        Player player = new Player(name, permissions);
        online.put(name, player);
        seen.add(name);
        fire(new PlayerJoinEvent(player));
    }

    private void fire(Object event) throws ReflectiveOperationException {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0] == event.getClass()) {
                    method.invoke(listener, event);
                }
            }
        }
    }

    private void dispatch(CommandSender sender, String label, String[] args) {
        for (JavaPlugin plugin : plugins) {
            Command command = plugin.getCommand(label);
            if (command != null) {
                // The boolean from execute is dropped here, unlike Bukkit, which sends the
                // command's usage from plugin.yml when the executor returns false.
                command.execute(sender, label, args);
                return;
            }
        }
        sender.sendMessage("Unknown command: " + label);
    }

    public static Bukkit getServer() { return server; }

    /**
     * Returns the server itself rather than a BukkitScheduler, so runTask below is the whole
     * scheduler.
     */
    public static Bukkit getScheduler() { return server; }

    public static BanList getBanList(BanList.Type type) { return server.bans; }

    public static Player getPlayerExact(String name) { return server.online.get(name); }

    public static OfflinePlayer getOfflinePlayer(String name) { return () -> name; }

    /**
     * This is the live view of the online map, so removing from it (as kickPlayer does) takes the
     * player offline; Bukkit gives an unmodifiable collection.
     */
    public static Collection<Player> getOnlinePlayers() { return server.online.values(); }

    public static void broadcastMessage(String message) {
        getOnlinePlayers().forEach(player -> player.sendMessage(message));
        server.console.sendMessage(message);
    }

    /**
     * Returns the server instead of a PluginManager, and registerEvents ignores its plugin
     * argument.
     */
    public Bukkit getPluginManager() { return this; }

    public void registerEvents(Listener listener, JavaPlugin plugin) { listeners.add(listener); }

    /**
     * The task waits until the current console line is handled and then runs once; unlike Bukkit,
     * no BukkitTask is returned.
     */
    public void runTask(JavaPlugin plugin, Runnable task) { tasks.add(task); }
}
