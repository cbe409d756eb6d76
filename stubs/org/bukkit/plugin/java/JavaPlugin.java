// Stand-in for the game server's API, not the real one: a plug-in's base class, with its name,
// server, data folder, logger and config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private String name;
    private File dataFolder;
    private File configFile;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the server once, before onEnable. */
    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { server.print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    public void onEnable() {}

    public void onDisable() {}

    @Override public String getName() { return name; }

    public Server getServer() { return server; }

    public Logger getLogger() { return logger; }

    public PluginCommand getCommand(String name) { return server.getPluginCommand(name); }

    /** Copies the plug-in's own config.yml into the data folder when none is there. */
    public void saveDefaultConfig() {
        if (configFile.exists()) return;
        dataFolder.mkdirs();
        // If the jar has no config.yml, Files.copy throws a NullPointerException, whereas Bukkit's
        // saveResource throws an IllegalArgumentException.
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) { Files.copy(in, configFile.toPath()); }
        catch (IOException e) { logger.severe("Could not save " + configFile + ": " + e.getMessage()); }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder again. */
    public void reloadConfig() {
        // Bukkit also sets the jar's own config.yml as defaults. This stub sets none, so a key
        // missing from the file has no value.
        config = new FileConfiguration();
        if (!configFile.exists()) return;
        try { config.load(configFile); }
        catch (IOException e) { logger.severe("Could not load " + configFile + ": " + e.getMessage()); }
    }

    public void saveConfig() {
        try { getConfig().save(configFile); }
        catch (IOException e) { logger.severe("Could not save " + configFile + ": " + e.getMessage()); }
    }
}
