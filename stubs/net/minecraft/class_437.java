package net.minecraft;

/** Stand-in of the game's Screen: only a type here. */
public class class_437 {
}
