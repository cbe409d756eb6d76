// Stand-in for the game server's API, not the real one: the item types the config names, and a few
// more to pick.
package org.bukkit;

public enum Material {
    AIR, STONE, GRASS_BLOCK, NETHERRACK, END_STONE, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE,
    DIAMOND, EMERALD, COMPASS, ENDER_PEARL, OAK_SAPLING
}
