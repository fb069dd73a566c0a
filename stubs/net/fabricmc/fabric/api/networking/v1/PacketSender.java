package net.fabricmc.fabric.api.networking.v1;

/** Stand-in of Fabric API's PacketSender: handed to receivers, which the mod never use. */
public interface PacketSender {
}
