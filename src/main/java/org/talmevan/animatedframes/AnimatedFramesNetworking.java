/*
 * Holds the mod's packet channel identifiers and the handlers on both sides of them. Client-side
 * handlers read a packet's fields from the buffer on the calling thread, then pass the display or
 * detection work to the supplied scheduler. Server-side handlers record, per player UUID, which
 * players announced the mod and which language they chose; onPlayerLeave clears both records.
 * Sending is delegated to a PacketSender that platform code must install through setPlatformSender
 * before any per-player send, because those sends throw IllegalStateException while it is unset.
 */
package org.talmevan.animatedframes;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public class AnimatedFramesNetworking {

    public static final class_2960 OPEN_DISPLAY_PACKET =
            new class_2960("animatedframes", "open_display");
    public static final class_2960 CLOSE_DISPLAY_PACKET =
            new class_2960("animatedframes", "close_display");
    public static final class_2960 CHECK_RESULT_PACKET =
            new class_2960("animatedframes", "check_result");
    public static final class_2960 CLIENT_HELLO_PACKET =
            new class_2960("animatedframes", "client_hello");
    public static final class_2960 CLIENT_HELLO_ACK_PACKET =
            new class_2960("animatedframes", "client_hello_ack");
    public static final class_2960 SET_LANG_PACKET =
            new class_2960("animatedframes", "set_lang");

    /**
     * Concurrent set of player UUIDs that sent a client hello; entries are added by
     * handleClientHelloServer and removed only in onPlayerLeave.
     */
    private static final Set<UUID> modClients = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Language per player UUID, filled only with codes that pass Clientconfig.isValidLang; players
     * with no entry read as "en".
     */
    private static final Map<UUID, String> playerLangs = new ConcurrentHashMap<>();

    /**
     * Stays null until setPlatformSender runs; sendSetLang quietly does nothing while it is null,
     * while the per-player senders throw.
     */
    private static PacketSender platformSender = null;

    public static void init() {
    }

    public static void handleOpenDisplay(class_2540 buffer,
                                          Consumer<Runnable> scheduler) {
        String fileName = buffer.method_19772();
        float duration = buffer.readFloat();
        String position = buffer.method_19772();
        float scale = buffer.readFloat();
        // The volume is optional on the wire: a payload that ends right after the scale float gets
        // volume 80, the same default the commands use.
        int volume = buffer.readableBytes() > 0 ? buffer.readInt() : 80;

        // All fields are read before scheduling, because the lambda runs later and must not touch
        // the buffer.
        scheduler.accept(() -> {
            Serverconnectionstate.markModServerDetected();
            MediaDisplay.openDisplay(fileName, duration, position, scale, volume);
        });
    }

    public static void handleCloseDisplay(Consumer<Runnable> scheduler) {
        scheduler.accept(() -> {
            MediaDisplay currentDisplay = MediaDisplay.getCurrent();
            if (currentDisplay != null) {
                currentDisplay.close();
            }
            MediaVideoDisplay currentVideoDisplay = MediaVideoDisplay.getCurrent();
            if (currentVideoDisplay != null) {
                currentVideoDisplay.stop();
            }
        });
    }

    public static void handleCheckResult(class_2540 buffer,
                                          Consumer<Runnable> scheduler) {
        // The boolean is read and discarded so the buffer moves on to the channel string; a
        // channel other than "MOD" or "PLUGIN" changes nothing.
        buffer.readBoolean();
        String channel = buffer.method_19772();
        scheduler.accept(() -> {
            if ("MOD".equals(channel)) {
                Serverconnectionstate.markModServerDetected();
            } else if ("PLUGIN".equals(channel)) {
                Serverconnectionstate.markPluginDetected();
            }
        });
    }

    public static void handleClientHelloAck(class_2540 buffer,
                                             Consumer<Runnable> scheduler) {
        // The string is read and ignored; detection rests only on the ack arriving.
        buffer.method_19772();
        scheduler.accept(Serverconnectionstate::markModServerDetected);
    }

    /**
     * A repeated hello from the same player is harmless because the set ignores duplicate UUIDs;
     * the version is only logged.
     */
    public static void handleClientHelloServer(class_3222 player, String modVersion) {
        modClients.add(player.method_5667());
        Animatedframes.LOGGER.debug("[Networking] CLIENT_HELLO de {} (v{})", player.method_5477().getString(), modVersion);
    }

    public static void handleClientHelloServer(class_3222 player, class_2540 buffer) {
        String modVersion = buffer.method_19772();
        handleClientHelloServer(player, modVersion);
    }

    public static void handleSetLang(class_3222 player, class_2540 buffer) {
        String newLang = buffer.method_19772().toLowerCase();
        // The code is lowercased before validation, so "EN" is stored as "en"; an invalid code is
        // dropped with no reply and the previous choice stays.
        if (!Clientconfig.isValidLang(newLang)) return;
        playerLangs.put(player.method_5667(), newLang);
    }

    public static String getLangForPlayer(class_3222 player) {
        return playerLangs.getOrDefault(player.method_5667(), "en");
    }

    public static void sendSetLang(String langCode) {
        // Unlike the per-player senders, this path is a silent no-op when no sender is installed,
        // and send errors are only logged.
        if (platformSender == null) return;
        try {
            platformSender.sendSetLang(langCode);
        } catch (Exception e) {
            Animatedframes.LOGGER.error("[Networking] Error enviando SET_LANG: {}", e.getMessage());
        }
    }

    public static void sendOpenDisplay(class_3222 player, String fileName,
                                        float duration, String position,
                                        float scale, int volume) {
        // Runs before the try block, so a missing sender raises IllegalStateException without the
        // error log line.
        requireSender();
        try {
            platformSender.sendOpenDisplay(player, fileName, duration, position, scale, volume);
        } catch (Exception e) {
            Animatedframes.LOGGER.error("[Networking] Error enviando OPEN_DISPLAY: {}", e.getMessage());
            // Open and close failures are logged and then rethrown to the caller; check-result and
            // hello-ack failures are only logged.
            throw e;
        }
    }

    public static void sendOpenDisplay(class_3222 player, String fileName,
                                        float duration, String position, float scale) {
        // Overload that fixes volume at 80.
        sendOpenDisplay(player, fileName, duration, position, scale, 80);
    }

    public static void sendCloseDisplay(class_3222 player) {
        requireSender();
        try {
            platformSender.sendCloseDisplay(player);
        } catch (Exception e) {
            Animatedframes.LOGGER.error("[Networking] Error enviando CLOSE_DISPLAY: {}", e.getMessage());
            throw e;
        }
    }

    public static void sendCheckResult(class_3222 player, boolean present, String channel) {
        requireSender();
        try {
            platformSender.sendCheckResult(player, present, channel);
        } catch (Exception e) {
            Animatedframes.LOGGER.error("[Networking] Error enviando CHECK_RESULT: {}", e.getMessage());
        }
    }

    public static void sendClientHelloAck(class_3222 player) {
        requireSender();
        try {
            platformSender.sendClientHelloAck(player);
        } catch (Exception e) {
            Animatedframes.LOGGER.error("[Networking] Error enviando CLIENT_HELLO_ACK: {}", e.getMessage());
        }
    }

    public static boolean doesPlayerHaveModClient(class_3222 player) {
        return modClients.contains(player.method_5667());
    }

    public static void onPlayerLeave(class_3222 player) {
        // Both maps are keyed by the same UUID, so leaving clears the mod flag and the language
        // choice together.
        modClients.remove(player.method_5667());
        playerLangs.remove(player.method_5667());
    }

    public static int getModClientCount() {
        return modClients.size();
    }

    /**
     * Replaces any earlier sender; passing null turns the senders back to the unset behaviour.
     */
    public static void setPlatformSender(PacketSender sender) {
        platformSender = sender;
    }

    private static void requireSender() {
        if (platformSender == null) {
            throw new IllegalStateException("[Networking] Platform sender no configurado");
        }
    }

    public interface PacketSender {
        void sendOpenDisplay(class_3222 player, String fileName,
                             float duration, String position,
                             float scale, int volume);

        void sendCloseDisplay(class_3222 player);
        void sendCheckResult(class_3222 player, boolean modPresent, String channel);
        void sendClientHelloAck(class_3222 player);
        void sendSetLang(String langCode);
    }
}
