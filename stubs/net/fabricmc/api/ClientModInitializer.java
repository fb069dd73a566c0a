package net.fabricmc.api;

/** Stand-in of Fabric's "client" entrypoint. */
public interface ClientModInitializer {
    void onInitializeClient();
}
