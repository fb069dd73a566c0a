package net.fabricmc.api;

/** Stand-in of Fabric's "main" entrypoint. */
public interface ModInitializer {
    void onInitialize();
}
