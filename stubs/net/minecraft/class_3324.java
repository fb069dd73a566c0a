package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in of the game's PlayerManager: the players online. */
public class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    /** getPlayerList */
    public List<class_3222> method_14571() {
        return players;
    }

    /** getCurrentPlayerCount */
    public int method_14574() {
        return players.size();
    }

    /** getPlayer by name */
    public class_3222 method_14566(String name) {
        return players.stream().filter(p -> p.method_5477().getString().equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }
}
