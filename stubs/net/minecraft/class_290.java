package net.minecraft;

/** Stand-in of the game's VertexFormats: position and texture. */
public class class_290 {
    /**
     * Only the position-texture format exists here.
     */
    public static final class_293 field_1585 = new class_293();
}
