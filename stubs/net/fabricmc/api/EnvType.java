package net.fabricmc.api;

/** Stand-in of Fabric's EnvType: which side of the game runs. */
public enum EnvType {
    CLIENT, SERVER
}
