package net.minecraft;

/** Stand-in of the game's GameRenderer: the name of the shader the mod draws with. */
public class class_757 {

    /** getPositionTexProgram */
    public static String method_34542() {
        // A fixed name here; the game returns the shader program itself.
        return "position_tex";
    }
}
