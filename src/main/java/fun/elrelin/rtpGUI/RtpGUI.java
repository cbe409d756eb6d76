/*
 * Builds a chest-style menu of random-teleport buttons and, when a button is clicked, runs that
 * world's configured command from the console; admins can also open a picker menu to choose the
 * item shown for each world. /rtp calls openRtpMenu, which builds each button with
 * buildConfiguredItem from the live config. The click handler finds which button was pressed by
 * rebuilding every enabled item with that same method and comparing with isSimilar, then fills in
 * placeholders and dispatches the command. /rtpgui material opens openMaterialPicker; the click
 * and drag handlers lock every top slot except the center, and the close handler writes the center
 * item back into the config and saves it. The two menus share no objects: they are told apart by
 * the id held in their SimpleHolder.
 */
package fun.elrelin.rtpGUI;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * RtpGUI with:
 * - RTP main menu
 * - Admin/manual in-world material picker
 * - item-stack storage for exact ItemStack persistence (display/lore shown)
 * - Preserve display names/lore when saving from picker
 */
public class RtpGUI extends JavaPlugin implements Listener, TabCompleter, CommandExecutor {

    /**
     * Maps each player's UUID to the world key they are editing; an entry is added when the picker
     * opens and removed when it closes or the player quits.
     */
    private final Map<UUID, String> editingMaterialFor = new HashMap<>();
    /**
     * Exact holder id of the main menu; the click handler matches it with equals.
     */
    private static final String RTP_HOLDER_ID = "RTP_MAIN";
    /**
     * Picker holder ids are this prefix plus the world key, e.g. "MATERIAL_PICKER_nether"; the
     * handlers test them with startsWith, so any world key matches.
     */
    private static final String MATERIAL_PICKER_PREFIX = "MATERIAL_PICKER_";

    @Override
    public void onEnable() {
        // Writes the bundled config.yml to the data folder only when no file exists yet.
        saveDefaultConfig();
        getServer().getPluginManager().registerEvents(this, this);
        // requireNonNull makes enabling throw at once if the command is not declared in the plugin
        // description.
        Objects.requireNonNull(getCommand("rtp")).setExecutor(this);
        Objects.requireNonNull(getCommand("rtp")).setTabCompleter(this);
        Objects.requireNonNull(getCommand("rtpgui")).setExecutor(this);
        Objects.requireNonNull(getCommand("rtpgui")).setTabCompleter(this);
        Objects.requireNonNull(getCommand("rtpgui")).setPermission("rtpgui.reload;rtpgui.material");

        // Remove namespaced command duplicates (best-effort)
        try {
            // Reads the server's private commandMap field and calls its getKnownCommands method by
            // reflection to get the live label-to-command map, then drops the "rtpgui:"-prefixed
            // labels so only the bare ones remain; any reflection failure is caught and logged,
            // and enabling continues.
            Field f = Bukkit.getServer().getClass().getDeclaredField("commandMap");
            f.setAccessible(true);
            CommandMap map = (CommandMap) f.get(Bukkit.getServer());
            Method knownCommands = map.getClass().getDeclaredMethod("getKnownCommands");
            knownCommands.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Command> known = (Map<String, Command>) knownCommands.invoke(map);
            known.remove("rtpgui:rtp");
            known.remove("rtpgui:rtpgui");
        } catch (Exception e) {
            getLogger().warning("Could not remove namespaced commands: " + e.getMessage());
        }

        getLogger().info("RtpGUI enabled.");
    }

    @Override
    public void onDisable() {
        getLogger().info("RtpGUI disabled.");
    }

    // ---------- Commands ----------

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Dispatch uses the registered command name, not the typed label, so every alias of a
        // command takes the same branch.
        String cmd = command.getName().toLowerCase();

        if (cmd.equals("rtp")) {
            if (!(sender instanceof Player)) { sender.sendMessage("Only players can run this."); return true; }
            openRtpMenu((Player) sender);
            return true;
        }

        if (cmd.equals("rtpgui")) {
            if (args.length == 0) {
                sender.sendMessage(colorize(getCfg().getString("messages.usage", "&cUsage: /rtpgui <reload|material>")));
                return true;
            }
            String sub = args[0].toLowerCase();
            if (sub.equals("reload")) {
                // Ops pass even without the node; the console can pass only through hasPermission.
                if (!(sender.hasPermission("rtpgui.reload") || (sender instanceof Player && ((Player) sender).isOp()))) {
                    sender.sendMessage(colorize(getCfg().getString("messages.no-perm", "&cNo permission.")));
                    return true;
                }
                reloadConfig();
                sendMessage(sender, getCfg().getString("messages.reloaded", "&aRtpGUI config reloaded."));
                return true;
            } else if (sub.equals("material")) {
                if (args.length < 2) {
                    sendMessage(sender, colorize(getCfg().getString("messages.usage-material", "&cUsage: /rtpgui material <overworld|nether|end|customworld1|customworld2|customworld3|customworld4|customworld5|customworld6>")));
                    return true;
                }
                if (!(sender instanceof Player)) { sender.sendMessage("Only players can run that command."); return true; }
                Player p = (Player) sender;
                if (!(sender.hasPermission("rtpgui.material") || p.isOp())) {
                    sender.sendMessage(colorize(getCfg().getString("messages.no-perm", "&cNo permission.")));
                    return true;
                }
                // Lowercasing makes world keys case-insensitive, e.g. "Nether" becomes "nether";
                // tab completion offers the same nine keys.
                String worldKey = args[1].toLowerCase();
                List<String> valid = Arrays.asList("overworld","nether","end","customworld1","customworld2","customworld3","customworld4","customworld5","customworld6");
                if (!valid.contains(worldKey)) { sendMessage(sender, colorize(getCfg().getString("messages.invalid-world", "&cInvalid world key."))); return true; }
                openMaterialPicker(p, worldKey);
                return true;
            } else {
                sendMessage(sender, colorize(getCfg().getString("messages.usage", "&cUsage: /rtpgui <reload|material>")));
                return true;
            }
        }

        // Reached only for a command this executor does not handle; false makes Bukkit show that
        // command's usage text.
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String cmd = command.getName().toLowerCase();

        if (cmd.equals("rtpgui")) {
            // Uses the same permission-or-op rules as onCommand, so suggestions only offer
            // subcommands the sender can actually run.
            boolean canReload = sender.hasPermission("rtpgui.reload") || (sender instanceof Player && ((Player) sender).isOp());
            boolean canMaterial = sender.hasPermission("rtpgui.material") || (sender instanceof Player && ((Player) sender).isOp());
            if (!canReload && !canMaterial) return Collections.emptyList();
            if (args.length == 1) {
                List<String> subs = new ArrayList<>();
                if (canReload) subs.add("reload");
                if (canMaterial) subs.add("material");
                return filter(args[0], subs);
            }
            // The second argument is completed only after "material", and only for senders who may
            // use it.
            if (args.length == 2 && args[0].equalsIgnoreCase("material") && canMaterial) {
                return filter(args[1], Arrays.asList("overworld","nether","end","customworld1","customworld2","customworld3","customworld4","customworld5","customworld6"));
            }
            return Collections.emptyList();
        } else if (cmd.equals("rtp")) {
            if (!(sender.hasPermission("rtp.use") || (sender instanceof Player && ((Player) sender).isOp()))) return Collections.emptyList();
            return Collections.emptyList();
        }
        return Collections.emptyList();
    }

    /**
     * Case-insensitive prefix match: "RE" keeps "reload", and an empty start keeps every option.
     */
    private List<String> filter(String start, List<String> options) {
        return options.stream().filter(s -> s.toLowerCase().startsWith(start.toLowerCase())).collect(Collectors.toList());
    }

    // ---------- RTP menu ----------

    private void openRtpMenu(Player p) {
        FileConfiguration cfg = getCfg();
        int guiSize = cfg.getInt("gui.size", 27);
        // The size must be a whole number of rows from 1 to 6, so 9 to 54 in steps of 9; anything
        // else, e.g. 30, becomes 27.
        if (guiSize < 9 || guiSize > 54 || (guiSize % 9) != 0) guiSize = 27;
        String titleRaw = cfg.getString("gui.title", "&6Random Teleport");
        String title = colorize(titleRaw);
        // The holder's id is how the click handler recognises this menu; it has no world key.
        InventoryHolder holder = new SimpleHolder(RTP_HOLDER_ID, null);
        Inventory inv = Bukkit.createInventory(holder, guiSize, title);

        if (cfg.getBoolean("gui.fill-background", true)) {
            Material bgMat = parseMaterial(cfg.getString("gui.background-material", "GRAY_STAINED_GLASS_PANE"));
            ItemStack bg = new ItemStack(bgMat);
            ItemMeta bgm = bg.getItemMeta();
            // A single-space name hides the item name on filler panes.
            if (bgm != null) { bgm.setDisplayName(" "); bg.setItemMeta(bgm); }
            // Fills every slot first; buttons placed later overwrite their slots.
            for (int i = 0; i < guiSize; i++) inv.setItem(i, bg);
        }

        // Custom worlds are added before base worlds, so if two buttons share a slot, the base
        // world's button, which is placed later, is the one that shows.
        List<ItemPlacement> placements = new ArrayList<>();

        // customworlds
        for (int i = 1; i <= 6; i++) {
            String key = "customworld" + i;
            String path = "customworlds." + key;
            boolean enabled = cfg.getBoolean(path + ".enabled", false);
            if (!enabled) continue;
            // The default slot is the index minus one, e.g. customworld3 goes to slot 2.
            int slot = cfg.getInt(path + ".slot", i - 1);
            ItemStack item = buildConfiguredItem(path, cfg, key);
            placements.add(new ItemPlacement(slot, item, cfg.getString(path + ".command", "betterrtp player %player% <world_name>")));
        }

        // base worlds
        boolean ov = cfg.getBoolean("overworld-rtp", true);
        boolean ne = cfg.getBoolean("nether-rtp", true);
        boolean en = cfg.getBoolean("end-rtp", true);
        List<String> baseOrder = new ArrayList<>();
        if (ov) baseOrder.add("overworld");
        if (ne) baseOrder.add("nether");
        if (en) baseOrder.add("end");

        // Base buttons are centred on the middle row: 3 enabled worlds use slots 11, 13, 15, two
        // use 12, 14, and one uses 13, so disabling a world closes up the gap. These slots ignore
        // gui.size, so in a 9-slot menu they fall outside and are skipped below.
        int count = baseOrder.size();
        List<Integer> assignedSlots;
        if (count == 3) assignedSlots = Arrays.asList(11, 13, 15);
        else if (count == 2) assignedSlots = Arrays.asList(12, 14);
        else if (count == 1) assignedSlots = Arrays.asList(13);
        else assignedSlots = new ArrayList<>();

        for (int i = 0; i < baseOrder.size(); i++) {
            String worldKey = baseOrder.get(i);
            int slot = assignedSlots.get(i);
            String path = "worlds." + worldKey;
            ItemStack item = buildConfiguredItem(path, cfg, worldKey);
            placements.add(new ItemPlacement(slot, item, cfg.getString(path + ".command", defaultCommandFor(worldKey))));
        }

        for (ItemPlacement ip : placements) {
            // Placements outside the inventory are dropped silently, e.g. slot 13 when gui.size is
            // 9.
            if (ip.slot < 0 || ip.slot >= guiSize) continue;
            // Each slot gets its own clone of the built item.
            inv.setItem(ip.slot, ip.item.clone());
        }

        p.openInventory(inv);
    }

    /**
     * Fallback command when a base world has none configured; "%player%" is replaced at click
     * time.
     */
    private String defaultCommandFor(String worldKey) {
        if (worldKey.equals("overworld")) return "betterrtp player %player% world";
        if (worldKey.equals("nether")) return "betterrtp player %player% world_nether";
        if (worldKey.equals("end")) return "betterrtp player %player% world_the_end";
        return "betterrtp player %player% " + worldKey;
    }

    /**
     * Build RTP item: prefer saved item-stack (exact item with display/lore),
     * but override display name/lore with configured values if present (item-display-name / item-lore or display-name/lore).
     */
    private ItemStack buildConfiguredItem(String cfgPath, FileConfiguration cfg, String keyFallback) {
        // Configured display / lore (support both key variants)
        String cfgDisplay = null;
        // "item-display-name" wins over "display-name"; contains tests for presence, so a key that
        // is set to an empty string still counts.
        if (cfg.contains(cfgPath + ".item-display-name")) cfgDisplay = cfg.getString(cfgPath + ".item-display-name");
        else if (cfg.contains(cfgPath + ".display-name")) cfgDisplay = cfg.getString(cfgPath + ".display-name");

        List<String> cfgLore = null;
        if (cfg.contains(cfgPath + ".item-lore")) cfgLore = cfg.getStringList(cfgPath + ".item-lore");
        else if (cfg.contains(cfgPath + ".lore")) cfgLore = cfg.getStringList(cfgPath + ".lore");

        // If an exact ItemStack saved, clone it then override display/lore if configured
        ItemStack savedFull = cfg.getItemStack(cfgPath + ".item-stack");
        // A stored stack keeps its type, amount and other meta; only the name and lore are
        // replaced, and only when configured.
        if (savedFull != null) {
            ItemStack clone = savedFull.clone();
            ItemMeta meta = clone.getItemMeta();
            // A stack without meta cannot be renamed, so it is returned unchanged.
            if (meta == null) return clone; // can't edit meta, return as-is
            if (cfgDisplay != null) meta.setDisplayName(colorize(cfgDisplay));
            // An empty configured lore list leaves the stack's own lore in place.
            if (cfgLore != null && !cfgLore.isEmpty()) meta.setLore(cfgLore.stream().map(this::colorize).collect(Collectors.toList()));
            clone.setItemMeta(meta);
            return clone;
        }

        // No saved item-stack: use material, then item-material (or default)
        String matKey = cfg.getString(cfgPath + ".material", null);
        if (matKey == null) matKey = cfg.getString(cfgPath + ".item-material", null);
        Material mat = parseMaterial(matKey);

        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // With no configured name, the key is capitalized, e.g. "nether" shows as "Nether" and
            // "customworld1" as "Customworld1".
            String display = cfgDisplay != null ? cfgDisplay : cfg.getString(cfgPath + ".display-name", capitalize(keyFallback));
            meta.setDisplayName(colorize(display));
            if (cfgLore != null && !cfgLore.isEmpty()) meta.setLore(cfgLore.stream().map(this::colorize).collect(Collectors.toList()));
            item.setItemMeta(meta);
        }
        return item;
    }

    // ---------- Material picker ----------

    private void openMaterialPicker(Player p, String worldKey) {
        // The picker is always 3 rows, so its center slot is 27 / 2 = 13.
        int size = 27;
        String titleRaw = getCfg().getString("messages.material-picker-title", "&6Choose material for %world%").replace("%world%", worldKey);
        String title = colorize(titleRaw);
        SimpleHolder holder = new SimpleHolder(MATERIAL_PICKER_PREFIX + worldKey, worldKey);
        Inventory inv = Bukkit.createInventory(holder, size, title);

        Material glass = parseMaterial(getCfg().getString("material-picker.filler", "GRAY_STAINED_GLASS_PANE"));
        ItemStack filler = new ItemStack(glass);
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) { fm.setDisplayName(" "); filler.setItemMeta(fm); }
        for (int i = 0; i < size; i++) inv.setItem(i, filler);

        // The only editable slot; the click, drag and close handlers each recompute it as size /
        // 2.
        int center = size / 2;

        // If saved item-stack exists, show exact ItemStack (override display/lore if configured)
        String pathBase = pathForWorldKey(worldKey);
        ItemStack full = getCfg().getItemStack(pathBase + ".item-stack");
        // The preview follows the same rules as buildConfiguredItem's saved-stack branch, so the
        // admin sees the stack as the menu will show it.
        if (full != null) {
            ItemStack shown = full.clone();
            // configured display/lore
            String cfgDisplay = null;
            if (getCfg().contains(pathBase + ".item-display-name")) cfgDisplay = getCfg().getString(pathBase + ".item-display-name");
            else if (getCfg().contains(pathBase + ".display-name")) cfgDisplay = getCfg().getString(pathBase + ".display-name");

            List<String> cfgLore = null;
            if (getCfg().contains(pathBase + ".item-lore")) cfgLore = getCfg().getStringList(pathBase + ".item-lore");
            else if (getCfg().contains(pathBase + ".lore")) cfgLore = getCfg().getStringList(pathBase + ".lore");

            ItemMeta sm = shown.getItemMeta();
            if (sm != null) {
                if (cfgDisplay != null) sm.setDisplayName(colorize(cfgDisplay));
                if (cfgLore != null && !cfgLore.isEmpty()) sm.setLore(cfgLore.stream().map(this::colorize).collect(Collectors.toList()));
                shown.setItemMeta(sm);
            }
            inv.setItem(center, shown);
        } else {
            // fallback: saved material-only
            String savedMaterial = getCfg().getString(pathBase + ".item-material", null);
            if (savedMaterial != null) {
                Material m = parseMaterial(savedMaterial);
                ItemStack saved = new ItemStack(m);
                ItemMeta sm = saved.getItemMeta();
                if (sm != null) {
                    // The name is taken from item-display-name, then display-name, then the bare
                    // world key.
                    String display = getCfg().getString(pathBase + ".item-display-name", getCfg().getString(pathBase + ".display-name", worldKey));
                    if (display != null) sm.setDisplayName(colorize(display));
                    // getStringList gives an empty list for a missing path, so an absent item-lore
                    // falls through to lore.
                    List<String> lore = getCfg().getStringList(pathBase + ".item-lore");
                    if (lore == null || lore.isEmpty()) lore = getCfg().getStringList(pathBase + ".lore");
                    if (lore != null && !lore.isEmpty()) sm.setLore(lore.stream().map(this::colorize).collect(Collectors.toList()));
                    saved.setItemMeta(sm);
                }
                inv.setItem(center, saved);
            } else {
                // An empty center means nothing is saved; closing the picker while it is still
                // empty clears the stored item.
                inv.setItem(center, null);
            }
        }

        editingMaterialFor.put(p.getUniqueId(), worldKey);
        p.openInventory(inv);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // Reads the top inventory, so clicks in the player's own inventory while a menu is open
        // are checked too.
        Inventory top = e.getView().getTopInventory();
        if (top == null) return;
        InventoryHolder holder = top.getHolder();
        // Only this plugin's menus use SimpleHolder; every other inventory is ignored.
        if (!(holder instanceof SimpleHolder)) return;
        SimpleHolder sh = (SimpleHolder) holder;
        Player p = (e.getWhoClicked() instanceof Player) ? (Player) e.getWhoClicked() : null;
        if (p == null) return;

        // Material picker: allow free interactions only in center slot
        if (sh.id != null && sh.id.startsWith(MATERIAL_PICKER_PREFIX)) {
            int center = top.getSize() / 2;
            // Raw slots from 0 to size - 1 belong to the top menu and higher numbers to the
            // player's inventory. In the 27-slot picker, raw 13 is allowed, raw 5 is cancelled,
            // and raw 30 is allowed.
            int raw = e.getRawSlot();
            if (raw >= 0 && raw < top.getSize() && raw != center) {
                e.setCancelled(true);
                return;
            }
            return;
        }

        // RTP main GUI: prevent moving items in the custom GUI entirely
        if (RTP_HOLDER_ID.equals(sh.id)) {
            // Cancelled first, so no item can leave the menu even when the click matches no world.
            e.setCancelled(true);
            if (e.getCurrentItem() == null || e.getCurrentItem().getType() == Material.AIR) return;

            // The clicked world is found by the item's content, not by its slot. If two worlds are
            // configured with identical items, the first match wins: custom worlds in order, then
            // overworld, nether, end.
            String clickedKey = findMatchingWorldByItem(e.getCurrentItem()); // try to identify what was clicked
            if (clickedKey == null) return;

            String cmd = getCommandForKey(clickedKey);
            if (cmd == null || cmd.isEmpty()) return;

            // E.g. "betterrtp player %player% <world_name>" for player Player1 with world-name
            // "mining" becomes "betterrtp player Player1 mining".
            String processed = cmd.replace("%player%", p.getName());
            if (clickedKey.startsWith("customworld")) {
                String pathBase = "customworlds." + clickedKey;
                String worldName = getCfg().getString(pathBase + ".world-name", clickedKey);
                processed = processed.replace("<world_name>", worldName);
            } else {
                // Base worlds fill "<world_name>" with the default world folder names.
                if (clickedKey.equals("overworld")) processed = processed.replace("<world_name>", "world");
                if (clickedKey.equals("nether")) processed = processed.replace("<world_name>", "world_nether");
                if (clickedKey.equals("end")) processed = processed.replace("<world_name>", "world_the_end");
            }
            // Runs as the console, so the clicking player does not need permission for the
            // teleport command itself.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), processed);
            // Any exception from playing the sound is swallowed, so the menu still closes.
            try { p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f); } catch (Exception ignored) {}
            p.closeInventory();
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent e) {
        Inventory top = e.getView().getTopInventory();
        if (top == null) return;
        InventoryHolder holder = top.getHolder();
        if (!(holder instanceof SimpleHolder)) return;
        SimpleHolder sh = (SimpleHolder) holder;
        // The whole drag is cancelled if any dragged slot is a top slot other than the center;
        // drags into only the center or the player's own inventory go through.
        if (sh.id != null && sh.id.startsWith(MATERIAL_PICKER_PREFIX)) {
            int center = top.getSize() / 2;
            for (Integer raw : e.getRawSlots()) {
                if (raw >= 0 && raw < top.getSize() && raw != center) { e.setCancelled(true); return; }
            }
        }
    }

    /**
     * When closing the material picker, persist:
     * - exact ItemStack under <pathBase>.item-stack
     * - item-material (Material name)
     * - item-display-name / item-lore (read from item meta; if item has none, configured value may be preserved)
     *
     * IMPORTANT: preserve configured display/lore (do NOT overwrite with item meta if configured values exist)
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        Inventory top = e.getView().getTopInventory();
        if (top == null) return;
        InventoryHolder holder = top.getHolder();
        if (!(holder instanceof SimpleHolder)) return;
        SimpleHolder sh = (SimpleHolder) holder;
        // Only a picker close persists anything; closing the main menu is ignored here.
        if (sh.id == null || !sh.id.startsWith(MATERIAL_PICKER_PREFIX)) return;

        Player p = (Player) e.getPlayer();
        String worldKey = sh.worldKey;
        int center = top.getSize() / 2;
        // Whatever sits in the center slot at close time is what gets saved.
        ItemStack centerItem = top.getItem(center);

        String pathBase = pathForWorldKey(worldKey);

        if (centerItem != null && centerItem.getType() != Material.AIR) {
            // Check configured values first so we don't overwrite constructed/custom names
            boolean cfgHasDisplay = getCfg().contains(pathBase + ".item-display-name") || getCfg().contains(pathBase + ".display-name");
            String cfgDisplay = null;
            if (getCfg().contains(pathBase + ".item-display-name")) cfgDisplay = getCfg().getString(pathBase + ".item-display-name");
            else if (getCfg().contains(pathBase + ".display-name")) cfgDisplay = getCfg().getString(pathBase + ".display-name");

            List<String> cfgLore = null;
            if (getCfg().contains(pathBase + ".item-lore")) cfgLore = getCfg().getStringList(pathBase + ".item-lore");
            else if (getCfg().contains(pathBase + ".lore")) cfgLore = getCfg().getStringList(pathBase + ".lore");

            // Save exact item-stack, but ensure preferred display/lore are applied
            ItemStack toSave = centerItem.clone();
            ItemMeta im = toSave.getItemMeta();
            // A stack with no meta gets a fresh meta for its type from the item factory.
            if (im == null) im = Bukkit.getItemFactory().getItemMeta(toSave.getType());
            // Apply configured display if present; else preserve item's own display name (if any)
            if (cfgHasDisplay && cfgDisplay != null) im.setDisplayName(colorize(cfgDisplay));
            else {
                // if item has custom name, keep it (so in-game user naming sticks)
                if (im.hasDisplayName()) {
                    // With no configured name, the item's own custom name is copied into
                    // item-display-name. From then on that key exists, so a later save applies
                    // this stored name instead of any newer in-game rename.
                    getCfg().set(pathBase + ".item-display-name", im.getDisplayName());
                }
            }
            // Apply configured lore if present; else preserve item's lore (if any)
            if (cfgLore != null && !cfgLore.isEmpty()) im.setLore(cfgLore.stream().map(this::colorize).collect(Collectors.toList()));
            else if (im.hasLore()) {
                // Lore follows the same rule: it is copied to item-lore only when no non-empty
                // lore is configured.
                getCfg().set(pathBase + ".item-lore", im.getLore());
            }

            toSave.setItemMeta(im);

            // Stores the full stack and its material name; item-material is what the picker falls
            // back to when item-stack is absent.
            getCfg().set(pathBase + ".item-stack", toSave);
            getCfg().set(pathBase + ".item-material", toSave.getType().name());
            // Writes the in-memory config to disk, so a later reload keeps the change.
            saveConfig();

            editingMaterialFor.remove(p.getUniqueId());
            // The confirmation is sent one tick later through the scheduler rather than inside the
            // close event.
            new BukkitRunnable() {
                @Override
                public void run() {
                    p.sendMessage(colorize(getCfg().getString("messages.material-saved", "&aSaved material for %world%")).replace("%world%", worldKey));
                }
            }.runTaskLater(this, 1L);
        } else {
            // Remove saved item and material keys (preserve other metadata so user can keep custom name/lore if desired)
            getCfg().set(pathBase + ".item-stack", null);
            getCfg().set(pathBase + ".item-material", null);
            saveConfig();
            editingMaterialFor.remove(p.getUniqueId());
            new BukkitRunnable() {
                @Override
                public void run() {
                    p.sendMessage(colorize(getCfg().getString("messages.material-removed", "&aMaterial removed for %world%")).replace("%world%", worldKey));
                }
            }.runTaskLater(this, 1L);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        // Drops the entry of a player who leaves while the picker may still be open.
        editingMaterialFor.remove(e.getPlayer().getUniqueId());
    }

    // ---------- Helpers ----------

    /**
     * Try to match clicked item to a configured RTP item (customworlds first, then standard world keys).
     * Uses buildConfiguredItem to construct the expected configured item and compares with isSimilar.
     */
    private String findMatchingWorldByItem(ItemStack clicked) {
        // Reads the same config and enabled flags as openRtpMenu, so a disabled world can never
        // match a click.
        FileConfiguration cfg = getCfg();

        // custom worlds
        for (int i = 1; i <= 6; i++) {
            String key = "customworld" + i;
            String path = "customworlds." + key;
            boolean enabled = cfg.getBoolean(path + ".enabled", false);
            if (!enabled) continue;
            ItemStack configured = buildConfiguredItem(path, cfg, key);
            if (configured != null && configured.isSimilar(clicked)) return key;
        }

        // standard worlds
        List<String> base = Arrays.asList("overworld", "nether", "end");
        for (String wk : base) {
            // Base worlds use the "<key>-rtp" flag with the same default of true as the menu
            // builder.
            boolean enabled = cfg.getBoolean(wk + "-rtp", true);
            if (!enabled) continue;
            String path = "worlds." + wk;
            ItemStack configured = buildConfiguredItem(path, cfg, wk);
            if (configured != null && configured.isSimilar(clicked)) return wk;
        }
        return null;
    }

    /**
     * Return the command string configured for the given key (customworldX or overworld/nether/end).
     */
    private String getCommandForKey(String key) {
        FileConfiguration cfg = getCfg();
        if (key.startsWith("customworld")) {
            String base = "customworlds." + key;
            return cfg.getString(base + ".command", "betterrtp player %player% <world_name>");
        }
        if (key.equals("overworld")) return cfg.getString("worlds.overworld.command", "betterrtp player %player% world");
        if (key.equals("nether")) return cfg.getString("worlds.nether.command", "betterrtp player %player% world_nether");
        if (key.equals("end")) return cfg.getString("worlds.end.command", "betterrtp player %player% world_the_end");
        // Any other key gives null, and the click handler then does nothing.
        return null;
    }

    /**
     * Calls getConfig each time, so values reloaded by /rtpgui reload take effect without
     * restarting.
     */
    private FileConfiguration getCfg() { return this.getConfig(); }

    private String pathForWorldKey(String key) {
        // Any key starting with "customworld" is treated as a custom world, whatever its number.
        if (key.startsWith("customworld")) return "customworlds." + key;
        return "worlds." + key;
    }

    private void sendMessage(CommandSender to, String msg) { to.sendMessage(colorize(msg)); }

    /**
     * E.g. "customWORLD" becomes "Customworld"; null and empty strings are returned unchanged.
     */
    private String capitalize(String s) { if (s == null || s.isEmpty()) return s; return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase(); }

    // color util supports <#RRGGBB>, {#RRGGBB}, &#RRGGBB and &<code>
    private String colorize(String input) {
        // Null becomes an empty string, so callers can pass the result straight to setDisplayName.
        if (input == null) return "";
        String s = input;
        {
            // Matches <#RRGGBB>, {#RRGGBB} and &#RRGGBB in any letter case; only one of groups 2
            // to 4 is set for each match.
            Pattern hexPat = Pattern.compile("(?i)(<\\#([0-9A-F]{6})>|\\{\\#([0-9A-F]{6})\\}|\\&\\#([0-9A-F]{6}))");
            Matcher m = hexPat.matcher(s);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String hex = null;
                if (m.group(2) != null) hex = m.group(2);
                else if (m.group(3) != null) hex = m.group(3);
                else if (m.group(4) != null) hex = m.group(4);
                if (hex != null) m.appendReplacement(sb, toSectionX(hex));
            }
            m.appendTail(sb);
            s = sb.toString();
        }

        // Hex codes are converted first, so the "&#" forms are consumed before the "&" codes are
        // translated.
        s = ChatColor.translateAlternateColorCodes('&', s);
        return s;
    }

    private String toSectionX(String hex) {
        // E.g. "ff8800" becomes "§x§F§F§8§8§0§0", the section-sign form for a 24-bit color.
        char[] ch = hex.toUpperCase(Locale.ROOT).toCharArray();
        StringBuilder sb = new StringBuilder();
        sb.append("§x");
        for (char c : ch) sb.append('§').append(c);
        return sb.toString();
    }

    private Material parseMaterial(String val) {
        if (val == null) return Material.STONE;
        // Names are uppercased before lookup, e.g. "diamond" gives DIAMOND; null or an unknown
        // name gives STONE.
        try { return Material.valueOf(val.toUpperCase(Locale.ROOT)); } catch (Exception ex) { return Material.STONE; }
    }

    // ---------- Small helper classes ----------

    private static class SimpleHolder implements InventoryHolder {
        /**
         * Either RTP_HOLDER_ID or the picker prefix plus a world key; worldKey is null for the
         * main menu.
         */
        public final String id;
        public final String worldKey;
        public SimpleHolder(String id, String worldKey) { this.id = id; this.worldKey = worldKey; }
        /**
         * Returns null; the handlers only use this holder as a tag and read its id and worldKey.
         */
        @Override public Inventory getInventory() { return null; }
    }

    private static class ItemPlacement {
        /**
         * Can be outside the menu; openRtpMenu skips such placements instead of failing.
         */
        public final int slot;
        public final ItemStack item;
        public final String command;
        public ItemPlacement(int slot, ItemStack item, String command) { this.slot = slot; this.item = item; this.command = command; }
    }
}
