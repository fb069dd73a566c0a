package net.minecraft;

/** Stand-in of the game's Formatting: the chat colours the mod uses (red, yellow, gray). */
public enum class_124 {
    /**
     * Only three of the game's Formatting constants exist here.
     */
    field_1061, field_1054, field_1080
}
