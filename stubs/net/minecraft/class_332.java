package net.minecraft;

/** Stand-in of the game's DrawContext: its matrix stack. */
public class class_332 {
    private final class_4587 matrices = new class_4587();

    /** getMatrices */
    public class_4587 method_51448() {
        return matrices;
    }
}
