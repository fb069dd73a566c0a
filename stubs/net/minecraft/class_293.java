package net.minecraft;

/** Stand-in of the game's VertexFormat and its draw modes. */
public class class_293 {

    /**
     * Only one draw mode here; the game's DrawMode has several.
     */
    public enum class_5596 {
        field_27382
    }
}
