package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Stand-in of the game's server player: a name, an offline-mode UUID and a connection. */
public class class_3222 {
    private final String name;
    private final UUID uuid;
    public class_3244 field_13987;

    public class_3222(String name) {
        this.name = name;
        // Always the offline UUID here; the game in online mode uses the account's.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** getUuid */
    public UUID method_5667() {
        return uuid;
    }

    /** getName */
    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    /** sendMessage: to this player's chat */
    public void method_43496(class_2561 message) {
        field_13987.connection().send('M', message.getString());
    }
}
