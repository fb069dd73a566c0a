package net.minecraft;

/** Stand-in of the game's client player: its chat is printed on the console. */
public class class_746 {

    /** sendMessage */
    public void method_43496(class_2561 message) {
        System.out.println("[chat] " + message.getString().replace("\n", "\n[chat] "));
    }
}
