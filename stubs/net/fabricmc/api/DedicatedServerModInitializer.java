package net.fabricmc.api;

/** Stand-in of Fabric's "server" entrypoint. */
public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
