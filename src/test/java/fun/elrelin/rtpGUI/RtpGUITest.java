/*
 * Drives the RtpGUI plug-in end to end through the console-driven Server, which loads it from
 * plugin.yml and prints whatever a player or the console would see. Each test starts a server on a
 * fresh temporary folder, so the default config.yml is written anew every time. The test types
 * player and console lines into the server and checks the printed text. Config changes are made by
 * editing the file on disk and then sending a reload.
 */
package fun.elrelin.rtpGUI;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in through the stand-in server with console lines, as the start does. */
class RtpGUITest {

    /**
     * The server's plugins/ folder lives here, so no test sees another test's config.yml.
     */
    @TempDir File dir;
    /**
     * Collects every printed line. The enable test reads it before any reset, so it still holds
     * the start-up output.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // Autoflush makes each println reach the buffer at once, so output read right after a line
        // is complete.
        server = new Server(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        server.start();
    }

    /** Types the lines, a tick each, and returns what they print. */
    private String type(String... lines) {
        out.reset();
        // Each line is one server tick, and tasks that have come due run before the line is
        // handled.
        for (String line : lines) server.line(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * The folder name comes from the plug-in name in plugin.yml, here RtpGUI.
     */
    private Path config() { return dir.toPath().resolve("plugins/RtpGUI/config.yml"); }

    /** Replaces text pairs in config.yml on disk, then reloads it. */
    private void edit(String... fromTo) throws IOException {
        String text = Files.readString(config());
        // The arguments are read as (from, to) pairs, so an odd count would throw on fromTo[i +
        // 1].
        for (int i = 0; i < fromTo.length; i += 2) {
            // Fails at once if the default config no longer holds the expected text, instead of
            // letting the edit do nothing.
            assertTrue(text.contains(fromTo[i]), fromTo[i]);
            // String.replace changes every occurrence, so a pair such as enabled: false touches
            // each matching line in the file.
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        Files.writeString(config(), text);
        assertTrue(type("rtpgui reload").contains("RtpGUI config reloaded."));
    }

    // ---------- Enable and disable ----------

    @Test
    void enableWritesConfigAndRegistersCommandsWithoutNamespacedLabels() {
        // No type() has run yet, so out still holds what start() printed.
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("[INFO] [RtpGUI] RtpGUI enabled."));
        assertTrue(Files.exists(config()));
        String typed = type("rtpgui", "rtpgui:rtp", "rtpgui:rtpgui");
        assertTrue(typed.contains("§cUsage: /rtpgui <reload|material>"));
        // The server registers both plain and plugin-prefixed labels, yet both prefixed forms end
        // up unknown. Only the plain labels work.
        assertTrue(typed.contains("Unknown command: rtpgui:rtp\n") && typed.contains("Unknown command: rtpgui:rtpgui\n"));
        // stop() runs a last tick and then onDisable.
        server.stop();
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("[INFO] [RtpGUI] RtpGUI disabled."));
    }

    // ---------- RTP menu ----------

    @Test
    void rtpOpensTheMenuForPlayersOnly() {
        // The console is refused, and Player1 joins on first use and gets the 27-slot menu with
        // filler panes around the three worlds.
        String typed = type("rtp", "Player1: /rtp");
        assertTrue(typed.contains("Only players can run this."));
        assertTrue(typed.contains("[Player1] opens \"§6Random Teleport\" (27 slots)"));
        assertTrue(typed.contains("  0: GRAY_STAINED_GLASS_PANE x1 \" \""));
        assertTrue(typed.contains("  11: GRASS_BLOCK x1 \"Overworld\"\n"));
        assertTrue(typed.contains("  13: NETHERRACK x1 \"Nether\"\n"));
        assertTrue(typed.contains("  15: END_STONE x1 \"End\"\n"));
    }

    @Test
    void badSizeFallsBackAndBaseWorldsCentreByCount() throws IOException {
        // A size of 20 is not accepted and the menu falls back to 27 slots. With nether off, the
        // two worlds left sit at 12 and 14, and with one world left it sits at 13.
        edit("  size: 27", "  size: 20", "nether-rtp: true", "nether-rtp: false");
        String two = type("Player1: /rtp");
        assertTrue(two.contains("(27 slots)"));
        assertTrue(two.contains("  12: GRASS_BLOCK") && two.contains("  14: END_STONE"));
        edit("overworld-rtp: true", "overworld-rtp: false");
        assertTrue(type("Player1: /rtp").contains("  13: END_STONE"));
    }

    @Test
    void customWorldTakesItsSlotWorldNameColoursAndStoneForUnknownMaterial() throws IOException {
        // The edit enables the custom world at slot 4 with world mining. It uses an unknown
        // material and mixes &-codes with the <#rrggbb>, {#rrggbb} and &#rrggbb hex forms in the
        // name and lore.
        edit("enabled: false", "enabled: true", "slot: 0", "slot: 4", "world-name: customworld1", "world-name: mining",
                "material: STONE", "material: NOPE", "display-name: \"Customworld1\"", "display-name: \"&aMine <#ff00aa>X\"",
                "lore: []", "lore: [\"{#00ff00}deep\", \"&#0000FFdown\"]");
        String typed = type("Player1: /rtp", "Player1: click 4");
        // Each hex colour becomes §x followed by six §-digit pairs. An unknown material falls back
        // to STONE.
        assertTrue(typed.contains("  4: STONE x1 \"§aMine §x§F§F§0§0§A§AX\" [§x§0§0§F§F§0§0deep, §x§0§0§0§0§F§Fdown]"));
        // The click dispatches a betterrtp command that the server does not know, so its "Unknown
        // command" line shows the exact command built.
        assertTrue(typed.contains("Unknown command: betterrtp player Player1 mining"));
    }

    // ---------- Menu click ----------

    @Test
    void clickOnAWorldRunsItsCommandAndOtherClicksDoNothing() {
        type("Player1: /rtp");
        // Slot 0 is filler and raw slot 27 is the first slot of the player's own inventory below
        // the 27-slot menu. Both clicks are cancelled, so no cursor line is printed.
        assertTrue(type("Player1: click 0", "Player1: click 27").isEmpty());
        String typed = type("Player1: click 13");
        assertTrue(typed.contains("Unknown command: betterrtp player Player1 world_nether"));
        assertTrue(typed.contains("[Player1] hears ENTITY_EXPERIENCE_ORB_PICKUP"));
        assertTrue(typed.contains("[Player1] closes \"§6Random Teleport\""));
    }

    // ---------- Reload and usage ----------

    @Test
    void reloadReadsTheFileAgainAndUnknownSubcommandGetsUsage() throws IOException {
        // After the reload the new title is used, which shows the file is read again.
        edit("&6Random Teleport", "&bWorlds");
        String typed = type("Player1: /rtp", "rtpgui nope");
        assertTrue(typed.contains("opens \"§bWorlds\""));
        assertTrue(typed.contains("§cUsage: /rtpgui <reload|material>"));
    }

    @Test
    void rtpguiNeedsTheReloadOrMaterialRightOrOp() {
        // With neither right, the command's own permission check refuses before the plug-in runs.
        assertTrue(type("Player1: /rtpgui reload").contains("[Player1] You do not have permission"));
        // rtpgui.material lets the command run, but the reload subcommand still refuses.
        assertTrue(type("perm Player3 rtpgui.material", "Player3: /rtpgui reload").contains("[Player3] §cNo permission."));
        assertTrue(type("perm Player1 rtpgui.reload", "Player1: /rtpgui reload").contains("[Player1] §aRtpGUI config reloaded."));
        assertTrue(type("op Player2", "Player2: /rtpgui reload").contains("[Player2] §aRtpGUI config reloaded."));
    }

    // ---------- Material picker ----------

    @Test
    void materialChecksKeySenderAndRightThenShowsWhatIsSaved() throws IOException {
        // In order, these lines check: no key gives usage, the console is refused, reload alone is
        // not enough, an unknown key is refused, an op opens nether, and the material right alone
        // opens end.
        String typed = type("rtpgui material", "rtpgui material nether", "perm Player1 rtpgui.reload",
                "Player1: /rtpgui material nether", "op Player1", "Player1: /rtpgui material mars", "Player1: /rtpgui material nether",
                "perm Player2 rtpgui.material", "Player2: /rtpgui material end");
        assertTrue(typed.contains("§cUsage: /rtpgui material <overworld|nether|end|"));
        assertTrue(typed.contains("Only players can run that command."));
        assertTrue(typed.contains("[Player1] §cNo permission."));
        assertTrue(typed.contains("[Player1] §cInvalid world key."));
        assertTrue(typed.contains("[Player1] opens \"§6Choose material for nether\" (27 slots)"));
        assertTrue(typed.contains("[Player2] opens \"§6Choose material for end\" (27 slots)"));
        // With nothing saved, the centre slot 13 is empty and flanked by panes.
        assertTrue(typed.contains("  12: GRAY_STAINED_GLASS_PANE") && !typed.contains("  13: "));
        // An item-material under nether is shown in the picker's centre slot.
        edit("    display-name: \"Nether\"", "    display-name: \"Nether\"\n    item-material: EMERALD");
        assertTrue(type("Player1: /rtpgui material nether").contains("  13: EMERALD x1 \"Nether\""));
    }

    @Test
    void pickerSavesTheCentreItemAndRemovesItWhenLeftEmpty() throws IOException {
        // The named diamond lands in the player's inventory slot 0, which is raw slot 27 in the
        // picker view, so the click lifts it onto the cursor.
        type("op Player1", "give Player1 DIAMOND Sky", "Player1: /rtpgui material customworld2", "Player1: click 27");
        // Clicks and drags outside the centre slot are cancelled and print nothing.
        assertTrue(type("Player1: click 0", "Player1: drag 0").isEmpty());
        // Placing the item in the centre and closing the picker saves it. The reload and reopen
        // then show it read back from disk.
        String typed = type("Player1: click 13", "Player1: close", "rtpgui reload", "Player1: /rtpgui material customworld2");
        assertTrue(typed.contains("[Player1] §aSaved material for customworld2"));
        assertTrue(Files.readString(config()).contains("  customworld2:\n    item-display-name: Sky\n    item-stack:\n"
                + "      type: DIAMOND\n      amount: 1\n      name: Sky\n    item-material: DIAMOND\n"));
        assertTrue(typed.contains("  13: DIAMOND x1 \"Sky\""));
        // Taking the centre item back and quitting removes the saved entry. The trailing console
        // line adds one more tick.
        assertTrue(type("Player1: click 13", "Player1: quit", "rtp").contains("[Player1] §aMaterial removed for customworld2"));
        assertFalse(Files.readString(config()).contains("item-stack"));
    }

    @Test
    void pickedItemTakesTheConfiguredNameAndShowsInTheMenu() {
        // drag 13 puts the single diamond in the centre (1 / 1 slot = 1 each), and close saves it.
        type("op Player1", "give Player1 DIAMOND Sky", "Player1: /rtpgui material overworld", "Player1: click 27", "Player1: drag 13",
                "Player1: close", "rtpgui reload");
        String typed = type("Player1: /rtp", "Player1: click 11");
        // The menu keeps the configured name Overworld rather than the item's own name, Sky.
        assertTrue(typed.contains("  11: DIAMOND x1 \"Overworld\""));
        // The overworld key maps to the world named world.
        assertTrue(typed.contains("Unknown command: betterrtp player Player1 world\n"));
    }

    // ---------- Tab completion ----------

    @Test
    void tabOffersWhatTheSenderMayRun() {
        // Each player's completions depend on the rights that player holds.
        String typed = type("Player1: tab rtpgui ", "perm Player2 rtpgui.reload", "Player2: tab rtpgui ", "op Player3",
                "Player3: tab rtpgui ma", "Player3: tab rtpgui material c", "perm Player4 rtpgui.material", "Player4: tab rtpgui ",
                "Player3: tab rtp ");
        // Player1 has no right to the command, so the server offers nothing.
        assertTrue(typed.contains("[Player1] completions: []"));
        assertTrue(typed.contains("[Player2] completions: [reload]"));
        assertTrue(typed.contains("[Player3] completions: [material]") && typed.contains("[Player4] completions: [material]"));
        assertTrue(typed.contains("[Player3] completions: [customworld1, customworld2, customworld3, customworld4, customworld5, customworld6]"));
        // The rtp command offers no completions at all.
        assertTrue(typed.endsWith("[Player3] completions: []\n"));
    }
}
