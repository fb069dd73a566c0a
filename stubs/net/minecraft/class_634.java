package net.minecraft;

import net.fabricmc.fabric.api.networking.v1.PacketSender;

/** Stand-in of the game's client play network handler: the client's connection to its server. */
public record class_634(class_2535 connection) implements PacketSender {
}
