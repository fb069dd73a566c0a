package net.fabricmc.fabric.api.client.command.v2;

/** Stand-in of Fabric API's client command source: the mod's client commands read nothing from it. */
public interface FabricClientCommandSource {
}
