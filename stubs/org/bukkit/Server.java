// Stand-in for the game server, not the real one. It loads the plug-in named by plugin.yml on the
// class path, holds its commands, players, listeners and scheduled tasks, and runs a console that
// reads standard input a line a tick until its end, printing what a person on the server would see.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private static final Pattern PLAYER_LINE = Pattern.compile("(\\w+): (.*)");

    private final CommandMap commandMap = new CommandMap();
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<Map.Entry<Long, Runnable>> tasks = new ArrayList<>();
    private final File root;
    private final PrintStream out;
    private JavaPlugin plugin;
    private long tick;

    /** A server whose plugins/ folder lies in root, printing to out. */
    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
    }

    // ---------- Console start ----------

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) server.line(line);
        server.stop();
    }

    /** Loads the plug-in from plugin.yml, registers its commands as name and plugin:name, and enables it. */
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream in = Server.class.getResourceAsStream("/plugin.yml")) { description = new Yaml().load(in); }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name));
        for (String label : ((Map<String, Object>) description.get("commands")).keySet()) {
            commandMap.register(name.toLowerCase(Locale.ROOT), new PluginCommand(label));
        }
        print("Enabling " + name + " v" + description.get("version"));
        plugin.onEnable();
    }

    /** One tick: the tasks that are due, then the line. */
    public void line(String line) {
        tick++;
        runDueTasks();
        try {
            Matcher m = PLAYER_LINE.matcher(line);
            if (m.matches()) playerLine(player(m.group(1)), m.group(2));
            else consoleLine(line.trim());
        } catch (RuntimeException e) {
            print("Error: " + e + (e.getCause() != null ? " caused by " + e.getCause() : ""));
        }
    }

    /** A last tick for the tasks that are due, then the plug-in is disabled. */
    public void stop() {
        tick++;
        runDueTasks();
        plugin.onDisable();
    }

    private void consoleLine(String line) {
        String[] words = line.split(" +", 4);
        if (words[0].equals("op") && words.length == 2) {
            player(words[1]).setOp(true);
            print(words[1] + " is now an operator");
        } else if (words[0].equals("perm") && words.length == 3) {
            player(words[1]).addPermission(words[2]);
            print(words[1] + " now has " + words[2]);
        } else if (words[0].equals("give") && words.length >= 3) {
            give(player(words[1]), Material.valueOf(words[2].toUpperCase(Locale.ROOT)), words.length == 4 ? words[3] : null);
        } else if (!line.isEmpty()) {
            dispatchCommand(console, line);
        }
    }

    private void playerLine(Player p, String action) {
        String[] words = action.split(" +");
        if (action.startsWith("/")) dispatchCommand(p, action.substring(1));
        else if (words[0].equals("tab")) tabComplete(p, action.substring(3).replaceFirst("^ ", ""));
        else if (words[0].equals("click") && words.length == 2) click(p, Integer.parseInt(words[1]));
        else if (words[0].equals("drag") && words.length > 1) drag(p, words);
        else if (words[0].equals("close")) p.closeInventory();
        else if (words[0].equals("quit")) quit(p);
        else print("Unknown action: " + action);
    }

    // ---------- Commands ----------

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        Command command = commandMap.getCommand(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: " + commandLine);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand ? (PluginCommand) command : null;
    }

    private void tabComplete(Player p, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        Command command = commandMap.getCommand(words[0].toLowerCase(Locale.ROOT));
        List<String> result = command == null || !command.testPermissionSilent(p) ? List.of() : command.tabComplete(p, words[0], Arrays.copyOfRange(words, 1, words.length));
        print("[" + p.getName() + "] completions: " + result);
    }

    // ---------- Players ----------

    private Player player(String name) {
        return players.computeIfAbsent(name, n -> {
            print(n + " joined the game");
            // Offline-mode servers derive a player's UUID from "OfflinePlayer:" plus the name.
            // This stub uses "Player:", so its UUIDs differ from a real server's.
            return new Player(this, n, UUID.nameUUIDFromBytes(("Player:" + n).getBytes(StandardCharsets.UTF_8)));
        });
    }

    private void give(Player p, Material type, String displayName) {
        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(displayName);
        item.setItemMeta(meta);
        int slot = p.getInventory().firstEmpty();
        if (slot < 0) { print(p.getName() + "'s inventory is full"); return; }
        p.getInventory().setItem(slot, item);
        print("Gave " + item + " to " + p.getName() + " (inventory slot " + slot + ")");
    }

    /** Fires the click; when not cancelled, the cursor and the slot swap items. */
    private void click(Player p, int rawSlot) {
        InventoryView view = p.getOpenInventory();
        if (view == null || rawSlot < 0 || rawSlot >= view.countSlots()) { print(p.getName() + " has no slot " + rawSlot + " open"); return; }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot);
        pluginManager.callEvent(event);
        if (event.isCancelled() || p.getOpenInventory() != view) return;
        ItemStack inSlot = view.getItem(rawSlot);
        // This stub always swaps the slot and cursor items, whatever the click. A real left click
        // with the same item type in both would stack them instead.
        view.setItem(rawSlot, p.getItemOnCursor());
        p.setItemOnCursor(inSlot);
        print("[" + p.getName() + "] cursor: " + (inSlot == null ? "empty" : inSlot));
    }

    /** Fires the drag; when not cancelled, the cursor's item is shared out over the slots. */
    private void drag(Player p, String[] words) {
        InventoryView view = p.getOpenInventory();
        ItemStack cursor = p.getItemOnCursor();
        if (view == null || cursor == null) { print(p.getName() + " has nothing to drag"); return; }
        Set<Integer> rawSlots = new LinkedHashSet<>();
        for (int i = 1; i < words.length; i++) rawSlots.add(Integer.parseInt(words[i]));
        InventoryDragEvent event = new InventoryDragEvent(view, rawSlots);
        pluginManager.callEvent(event);
        // Integer division drops the remainder (5 over 2 slots gives 2 each, 1 left on the
        // cursor). The placed items replace what the slots held, whereas real drags add to
        // matching stacks.
        int each = cursor.getAmount() / rawSlots.size();
        if (event.isCancelled() || p.getOpenInventory() != view || each == 0) return;
        for (int rawSlot : rawSlots) {
            ItemStack placed = cursor.clone();
            placed.setAmount(each);
            view.setItem(rawSlot, placed);
        }
        cursor.setAmount(cursor.getAmount() - each * rawSlots.size());
        p.setItemOnCursor(cursor.getAmount() == 0 ? null : cursor);
        print("[" + p.getName() + "] placed " + each + " in " + rawSlots);
    }

    /** Closes what is open, then fires PlayerQuitEvent. */
    private void quit(Player p) {
        p.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(p));
        players.remove(p.getName());
        print(p.getName() + " left the game");
    }

    // ---------- Server ----------

    public PluginManager getPluginManager() { return pluginManager; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    /** Runs the task after the given number of ticks, at least one. */
    public void schedule(Runnable task, long delay) { tasks.add(Map.entry(tick + Math.max(1, delay), task)); }

    private void runDueTasks() {
        List<Map.Entry<Long, Runnable>> due = new ArrayList<>();
        tasks.removeIf(task -> task.getKey() <= tick && due.add(task));
        for (Map.Entry<Long, Runnable> task : due) task.getValue().run();
    }

    public void print(String text) { out.println(text); }
}
