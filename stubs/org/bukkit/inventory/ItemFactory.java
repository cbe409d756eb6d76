// Stand-in for the game server's API, not the real one: makes empty item meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemFactory {

    /** A new, empty meta for the type; AIR has none. */
    public ItemMeta getItemMeta(Material material) { return material == Material.AIR ? null : new ItemMeta(); }
}
