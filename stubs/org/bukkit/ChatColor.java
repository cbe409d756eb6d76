// Stand-in for the game server's API, not the real one: colour codes in chat text.
package org.bukkit;

public final class ChatColor {

    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    private ChatColor() {}

    /** Turns each alternate code character followed by a colour or format code into '§' and that code in lower case. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] != altColorChar || CODES.indexOf(chars[i + 1]) < 0) continue;
            chars[i] = '\u00A7';
            chars[i + 1] = Character.toLowerCase(chars[i + 1]);
        }
        return new String(chars);
    }
}
