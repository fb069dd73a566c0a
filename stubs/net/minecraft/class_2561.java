package net.minecraft;

/** Stand-in of the game's Text: a literal chat line (its colour is not kept). */
public class class_2561 {
    private final String text;

    private class_2561(String text) {
        this.text = text;
    }

    /** literal */
    public static class_2561 method_43470(String text) {
        return new class_2561(text);
    }

    /** formatted */
    public class_2561 method_27692(class_124 formatting) {
        // Drops the formatting, which the game would apply.
        return this;
    }

    public String getString() {
        return text;
    }
}
