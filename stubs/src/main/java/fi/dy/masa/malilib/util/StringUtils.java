// Stands in for malilib's StringUtils: text looked up in the game's translations.
package fi.dy.masa.malilib.util;

import net.minecraft.locale.Language;

public final class StringUtils {
    private StringUtils() {
    }

    /** The translated text, or the key itself when no translation has it. */
    public static String translate(String translationKey) {
        return Language.translate(translationKey);
    }
}
