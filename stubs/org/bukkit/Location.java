// Stand-in for the game server's API, not the real one: a place in a world. No world is simulated,
// so it holds nothing.
package org.bukkit;

public class Location {}
