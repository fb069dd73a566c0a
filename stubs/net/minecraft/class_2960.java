package net.minecraft;

/** Stand-in of the game's Identifier: a namespace and a path, written "namespace:path". */
public record class_2960(String namespace, String path) {

    public class_2960(String id) {
        // Without a colon this throws; the game's Identifier defaults to minecraft.
        this(id.substring(0, id.indexOf(':')), id.substring(id.indexOf(':') + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
