// Stand-in for the game server's API, not the real one: a stack of one item type with its meta.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {

    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    /** A copy of the meta, or a new one where the stack has none. */
    public ItemMeta getItemMeta() { return meta == null ? Bukkit.getItemFactory().getItemMeta(type) : meta.clone(); }

    /**
     * This stub always returns true, even for a type that takes no meta, where Bukkit returns
     * false.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** Same type and meta; the amount is not compared. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(getItemMeta(), other.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    /**
     * Bukkit stores the meta as a single "meta" entry and leaves out an amount of 1, but this stub
     * always writes the amount and writes the name and lore as plain entries, and deserialize
     * reads them back that way.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        if (meta != null && meta.hasDisplayName()) map.put("name", meta.getDisplayName());
        if (meta != null && meta.hasLore()) map.put("lore", meta.getLore());
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack item = new ItemStack(Material.valueOf((String) map.get("type")), ((Number) map.getOrDefault("amount", 1)).intValue());
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName((String) map.get("name"));
        meta.setLore((List<String>) map.get("lore"));
        item.setItemMeta(meta);
        return item;
    }

    @Override
    public String toString() {
        ItemMeta m = getItemMeta();
        String name = m != null && m.hasDisplayName() ? " \"" + m.getDisplayName() + "\"" : "";
        return type + " x" + amount + name + (m != null && m.hasLore() ? " " + m.getLore() : "");
    }
}
