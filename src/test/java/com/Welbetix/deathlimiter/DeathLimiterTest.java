/*
 * Runs the plugin end to end on the stub server. Each test starts a server on a temporary folder,
 * feeds it console lines, and then checks the printed messages or the config.yml and data.yml
 * files the plugin writes. start can be called again after stop over the same folder, which acts
 * as a server restart that must read back what was saved.
 */
package com.Welbetix.deathlimiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeathLimiterTest {
    @TempDir
    File dir;
    private Bukkit server;

    /**
     * The stub server puts the data folder at plugins/<name from plugin.yml> under dir, so these
     * paths assume that name is DeathLimiter.
     */
    private File file(String name) { return new File(dir, "plugins/DeathLimiter/" + name); }

    private void start() throws Exception {
        server = new Bukkit(dir);
        server.load(getClass().getClassLoader());
    }

    /**
     * Captures everything sendMessage prints while the lines run, so assertions can match exact
     * "[name] message" lines; System.out is restored in finally either way.
     */
    private String run(String... lines) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            for (String line : lines) server.command(line);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    /**
     * Reads the saved count straight from data.yml under the player's name-based UUID; -1 means
     * there is no entry for that player.
     */
    private int deaths(String name) {
        return YamlConfiguration.loadConfiguration(file("data.yml")).getInt("player-deaths." + Bukkit.getOfflinePlayer(name).getUniqueId(), -1);
    }

    @Test
    void enableWritesConfigAndEmptyData() throws Exception {
        start();
        assertEquals(3, YamlConfiguration.loadConfiguration(file("config.yml")).getInt("max-deaths", 0));
        assertEquals(0, file("data.yml").length());
    }

    @Test
    void joinStoresNewPlayerAndReadsBackReturningOne() throws Exception {
        start();
        // The join message comes first and shows 0 deaths; after the restart, the single death
        // must have been read back from disk.
        assertTrue(run("join Alex", "die Alex").startsWith("[Alex] You have 0/3 deaths."));
        server.stop();
        start();
        assertTrue(run("join Alex").contains("[Alex] You have 1/3 deaths."));
    }

    @Test
    void deathCountsExemptsAndBansAtLimit() throws Exception {
        start();
        // Bob joins with the exempt permission, so his death is not counted. Alex dies three times
        // against the default limit of 3 and is then refused on rejoin.
        String out = run("join Alex", "join Bob deathlimiter.exempt", "die Bob", "die Alex", "die Alex", "die Alex", "join Alex");
        assertEquals(0, deaths("Bob"));
        assertEquals(3, deaths("Alex"));
        // The third death still shows 3/3, and the kick follows straight after it.
        assertTrue(out.contains("[Alex] You have 2/3 deaths. Be careful!\n[Alex] You have 3/3 deaths. Be careful!\n[Alex] kicked: "));
        assertTrue(out.contains("[Bob] Alex has been banned for exceeding the maximum number of deaths (3)."));
        assertTrue(out.contains("[Alex] join refused: "));
    }

    @Test
    void undeathResetsAndUnbans() throws Exception {
        file("").mkdirs();
        Files.writeString(file("config.yml").toPath(), "max-deaths: 2");
        start();
        // With max-deaths 2, undeath sets Alex back to 0 between his two deaths, so neither death
        // reaches the limit; the reload keeps the limit at 2.
        assertFalse(run("join Alex", "join Alexa", "die Alex", "undeath Alex", "deathlimiter reload", "die Alex").contains("kicked"));
        String out = run("die Alex", "undeath", "undeath Nobody", "Alexa /undeath Alex", "join Alex");
        // Console undeath with no name gives usage, an unknown name gives Player not found, and
        // Alexa joined without permissions.
        assertTrue(out.contains("[CONSOLE] Usage: /undeath <player>\n[CONSOLE] Player not found!\n[Alexa] You don't have permission"));
        assertTrue(out.contains("[Alex] join refused: "));
        assertTrue(run("undeath Alex", "join Alex").contains("[Alex] You have 0/2 deaths."));
    }

    @Test
    void reloadAppliesConfigOnlyWithPermission() throws Exception {
        start();
        // The file is rewritten after start, so these values take effect only through the
        // console's reload; Bob's reload attempt is refused.
        Files.writeString(file("config.yml").toPath(), "max-deaths: 1\nnotify-on-death: false\nbroadcast-ban: false");
        String out = run("join Bob", "Bob /deathlimiter reload", "deathlimiter", "deathlimiter reload", "die Bob");
        assertTrue(out.contains("[Bob] You don't have permission"));
        assertTrue(out.contains("[CONSOLE] Usage: /deathlimiter reload"));
        // With the limit at 1 and notify and broadcast off, Bob's single death gives only the
        // kick, with no count message or ban broadcast.
        assertTrue(out.endsWith("[CONSOLE] Max deaths is now: 1\n[Bob] kicked: You have been banned for exceeding the maximum number of deaths (1).\n"));
    }

    @Test
    void disableSavesCounts() throws Exception {
        start();
        run("join Alex", "die Alex");
        // Deleting data.yml before stop shows that disabling writes the counts out again.
        file("data.yml").delete();
        server.stop();
        assertEquals(1, deaths("Alex"));
    }
}
