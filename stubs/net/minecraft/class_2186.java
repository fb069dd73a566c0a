package net.minecraft;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

/** Stand-in of the game's EntityArgumentType for players: @a, @s or a player's name. */
public class class_2186 implements ArgumentType<String> {

    /** players */
    public static class_2186 method_9308() {
        return new class_2186();
    }

    @Override
    public String parse(String word) {
        return word;
    }

    /** getPlayers */
    public static Collection<class_3222> method_9312(CommandContext<class_2168> context, String name)
            throws CommandSyntaxException {
        String selector = context.getArgument(name, String.class);
        class_3324 players = context.getSource().method_9211().method_3760();
        // Only @a, @s and exact names resolve here; the game also supports @p, @r, @e and selector
        // arguments such as [distance=..].
        List<class_3222> found = switch (selector) {
            case "@a" -> List.copyOf(players.method_14571());
            case "@s" -> List.of(context.getSource().method_9207());
            default -> players.method_14566(selector) == null ? List.of() : List.of(players.method_14566(selector));
        };
        if (found.isEmpty()) {
            throw new CommandSyntaxException("No player was found");
        }
        return found;
    }
}
