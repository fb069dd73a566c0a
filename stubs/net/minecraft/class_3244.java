package net.minecraft;

import net.fabricmc.fabric.api.networking.v1.PacketSender;

/** Stand-in of the game's server play network handler: a player and their connection. */
public record class_3244(class_3222 method_32311, class_2535 connection) implements PacketSender {
}
