/*
 * Registers a /medias command tree with show, stop, status and help branches, gated by a
 * permission predicate, and turns each run into calls on AnimatedFramesNetworking. The show branch
 * accepts longer and longer argument chains. Each executes handler fills any argument not typed
 * with a default and passes the values to sendToTargets, which opens the display only for players
 * reported as having the mod client and counts them. Stop closes the display the same way, status
 * compares the online count with the mod-client count, and help prints fixed lines. Every message
 * comes from Clientlang in the language langFor derives from the sender.
 */
package org.talmevan.animatedframes;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side /medias commands (show, stop, status, help).
 *
 * All user-facing messages are localized to the language of the player
 * who ran the command, not the language of the targeted players.
 */
public class ServerCommands {

    /**
     * Attaches the four branches under the literal "medias". Brigadier checks the predicate given
     * to requires for each source, so a source for which method_9259(2) is false can neither run
     * nor be offered any subcommand.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(
                class_2170.method_9247("medias")
                        .requires((source) -> source.method_9259(2))
                        .then(buildShowCommand())
                        .then(buildStopCommand())
                        .then(buildStatusCommand())
                        .then(buildHelpCommand())
        );
    }

    /** Get the command sender's language; falls back to "en" when the source is not a player */
    private static String langFor(CommandContext<class_2168> ctx) {
        // Any exception from the player lookup or from the language lookup falls into the catch,
        // so this method itself never throws to the command handlers that call it.
        try {
            class_3222 player = ctx.getSource().method_9207();
            return AnimatedFramesNetworking.getLangForPlayer(player);
        } catch (Exception e) {
            return "en";
        }
    }

    // ===== Show command =====
    private static LiteralArgumentBuilder<class_2168> buildShowCommand() {
        // Builds the tree players → file → time. Under time it branches into the literal
        // fullscreen with an optional volume, or a position word with an optional scale and then
        // an optional volume. Every node from file onward has its own executes handler, so the
        // command can stop at any depth. Both file and position are StringArgumentType.word(), so
        // each must be a single unquoted token. When the typed word is "fullscreen", Brigadier's
        // literal match takes precedence over the position argument.
        return class_2170.method_9247("show")
                .then(class_2170.method_9244("players", class_2186.method_9308())
                        .then(class_2170.method_9244("file", StringArgumentType.word())
                                .suggests(getFileSuggestionProvider())
                                .executes(showMinimal())
                                .then(class_2170.method_9244("time", FloatArgumentType.floatArg(0f))
                                        .executes(showWithTime())
                                        // Fullscreen: no position arg needed, default scale
                                        .then(class_2170.method_9247("fullscreen")
                                                .executes(ctx -> {
                                        // Fullscreen takes no position or scale input. posStr
                                        // "fullscreen" is what makes buildSuccessMessage choose
                                        // the fullscreen message, scale is fixed at 1.0 and volume
                                        // defaults to 80.
                                        String lang = langFor(ctx);
                                        Collection<class_3222> players = class_2186.method_9312(ctx, "players");
                                        String fileName = StringArgumentType.getString(ctx, "file");
                                        float time = FloatArgumentType.getFloat(ctx, "time");
                                        String posStr = "fullscreen";
                                        float scale = 1.0f;
                                        int volume = 80;
                                        int sentTo = sendToTargets(ctx, players, lang, fileName, time, posStr, scale, volume);
                                        if (sentTo > 0) {
                                            ctx.getSource().method_9226(() ->
                                                    class_2561.method_43470(buildSuccessMessage(lang, fileName, time, posStr, scale, volume, sentTo)), true);
                                        }
                                        // Returns 1 even when sentTo is 0. In that case the only
                                        // output is the per-player messages from sendToTargets.
                                        return 1;
                                                })
                                                // Optional volume for fullscreen
                                                .then(class_2170.method_9244("volume", IntegerArgumentType.integer(0, 100))
                                                        .executes(ctx -> {
                                                            String lang = langFor(ctx);
                                                            Collection<class_3222> players = class_2186.method_9312(ctx, "players");
                                                            String fileName = StringArgumentType.getString(ctx, "file");
                                                            float time = FloatArgumentType.getFloat(ctx, "time");
                                                            String posStr = "fullscreen";
                                                            float scale = 1.0f;
                                                            // IntegerArgumentType.integer(0, 100) has already
                                                            // rejected anything outside 0 to 100, so the value
                                                            // is used as parsed.
                                                            int volume = IntegerArgumentType.getInteger(ctx, "volume");
                                                            int sentTo = sendToTargets(ctx, players, lang, fileName, time, posStr, scale, volume);
                                                            if (sentTo > 0) {
                                                                ctx.getSource().method_9226(() ->
                                                                        class_2561.method_43470(buildSuccessMessage(lang, fileName, time, posStr, scale, volume, sentTo)), true);
                                                            }
                                                            return 1;
                                                        })
                                                )
                                        )
                                        .then(class_2170.method_9244("position", StringArgumentType.word())
                                                .suggests(getPositionSuggestionProvider())
                                                .executes(showWithPos())
                                                .then(class_2170.method_9244("scale", FloatArgumentType.floatArg(0.05f, 10f))
                                                        .executes(showFull())
                                                        .then(class_2170.method_9244("volume", IntegerArgumentType.integer(0, 100))
                                                                .executes(showFullVol()))
                                                )
                                        )
                                )
                        )
                );
    }

    private static Command<class_2168> showMinimal() {
        return ctx -> {
            // Only players and file were typed. Time becomes 0, which serverTimeStr reports as
            // infinite; position becomes "center", scale 1.0 and volume 80.
            try {
                String lang = langFor(ctx);
                Collection<class_3222> players = class_2186.method_9312(ctx, "players");
                String fileName = StringArgumentType.getString(ctx, "file");
                float time = 0f;
                String posStr = "center";
                float scale = 1.0f;
                int volume = 80;
                int sentTo = sendToTargets(ctx, players, lang, fileName, time, posStr, scale, volume);
                if (sentTo > 0) {
                    ctx.getSource().method_9226(() ->
                            class_2561.method_43470(buildSuccessMessage(lang, fileName, time, posStr, scale, volume, sentTo)), true);
                }
                return 1;
            } catch (Exception e) {
                // Any exception from reading arguments or from sending is logged and shown to the
                // sender by sendError, and the command result becomes 0 instead of the exception
                // reaching the dispatcher.
                return sendError(ctx, e);
            }
        };
    }

    private static Command<class_2168> showWithTime() {
        return ctx -> {
            try {
                String lang = langFor(ctx);
                Collection<class_3222> players = class_2186.method_9312(ctx, "players");
                String fileName = StringArgumentType.getString(ctx, "file");
                float time = FloatArgumentType.getFloat(ctx, "time");
                // Time is typed and was checked to be at least 0 by floatArg(0f). Position, scale
                // and volume keep the same defaults as showMinimal.
                String posStr = "center";
                float scale = 1.0f;
                int volume = 80;
                int sentTo = sendToTargets(ctx, players, lang, fileName, time, posStr, scale, volume);
                if (sentTo > 0) {
                    ctx.getSource().method_9226(() ->
                            class_2561.method_43470(buildSuccessMessage(lang, fileName, time, posStr, scale, volume, sentTo)), true);
                }
                return 1;
            } catch (Exception e) {
                return sendError(ctx, e);
            }
        };
    }

    private static Command<class_2168> showWithPos() {
        return ctx -> {
            try {
                String lang = langFor(ctx);
                Collection<class_3222> players = class_2186.method_9312(ctx, "players");
                String fileName = StringArgumentType.getString(ctx, "file");
                float time = FloatArgumentType.getFloat(ctx, "time");
                // Any single word is accepted here, not only the suggested names, and it is passed
                // unchanged to sendOpenDisplay.
                String posStr = StringArgumentType.getString(ctx, "position");
                float scale = 1.0f;
                int volume = 80;
                int sentTo = sendToTargets(ctx, players, lang, fileName, time, posStr, scale, volume);
                if (sentTo > 0) {
                    ctx.getSource().method_9226(() ->
                            class_2561.method_43470(buildSuccessMessage(lang, fileName, time, posStr, scale, volume, sentTo)), true);
                }
                return 1;
            } catch (Exception e) {
                return sendError(ctx, e);
            }
        };
    }

    private static Command<class_2168> showFull() {
        return ctx -> {
            try {
                String lang = langFor(ctx);
                Collection<class_3222> players = class_2186.method_9312(ctx, "players");
                String fileName = StringArgumentType.getString(ctx, "file");
                float time = FloatArgumentType.getFloat(ctx, "time");
                String posStr = StringArgumentType.getString(ctx, "position");
                // floatArg(0.05f, 10f) has already limited scale to 0.05 to 10, for example 2.5
                // for a display two and a half times the default size.
                float scale = FloatArgumentType.getFloat(ctx, "scale");
                int volume = 80;
                int sentTo = sendToTargets(ctx, players, lang, fileName, time, posStr, scale, volume);
                if (sentTo > 0) {
                    ctx.getSource().method_9226(() ->
                            class_2561.method_43470(buildSuccessMessage(lang, fileName, time, posStr, scale, volume, sentTo)), true);
                }
                return 1;
            } catch (Exception e) {
                return sendError(ctx, e);
            }
        };
    }

    private static Command<class_2168> showFullVol() {
        return ctx -> {
            try {
                String lang = langFor(ctx);
                Collection<class_3222> players = class_2186.method_9312(ctx, "players");
                String fileName = StringArgumentType.getString(ctx, "file");
                float time = FloatArgumentType.getFloat(ctx, "time");
                String posStr = StringArgumentType.getString(ctx, "position");
                float scale = FloatArgumentType.getFloat(ctx, "scale");
                // This is the deepest show node: every parameter comes from the typed arguments
                // and no default is applied.
                int volume = IntegerArgumentType.getInteger(ctx, "volume");
                int sentTo = sendToTargets(ctx, players, lang, fileName, time, posStr, scale, volume);
                if (sentTo > 0) {
                    ctx.getSource().method_9226(() ->
                            class_2561.method_43470(buildSuccessMessage(lang, fileName, time, posStr, scale, volume, sentTo)), true);
                }
                return 1;
            } catch (Exception e) {
                return sendError(ctx, e);
            }
        };
    }

    /** Shared logic: send packet to all targets, return count sent */
    private static int sendToTargets(CommandContext<class_2168> ctx,
                                      Collection<class_3222> players,
                                      String lang, String fileName,
                                      float time, String posStr, float scale, int volume) {
        // Example: three targets, of which one lacks the mod client. That player triggers one
        // SERVER_SHOW_NO_MOD message to the sender naming them, the other two receive the
        // open-display packet, and the method returns 2.
        int sentTo = 0;
        for (class_3222 target : players) {
            if (!AnimatedFramesNetworking.doesPlayerHaveModClient(target)) {
                ctx.getSource().method_9213(
                        class_2561.method_43470(Clientlang.SERVER_SHOW_NO_MOD.get(lang, target.method_5477().getString())));
                continue;
            }
            // Players without the mod are skipped by the continue above, so only mod clients are
            // sent the packet and counted.
            AnimatedFramesNetworking.sendOpenDisplay(target, fileName, time, posStr, scale, volume);
            sentTo++;
        }
        return sentTo;
    }

    /** Build success message with all params */
    private static String buildSuccessMessage(String lang, String fileName, float time,
                                               String posStr, float scale, int volume, int sentTo) {
        // The "player(s)" suffix is English text joined to the count, for example "2 player(s)",
        // whatever lang is.
        String players = sentTo + " player(s)";
        // Example: time 0 gives the localized infinite text, and time 5 gives "5.0s".
        String timeStr = serverTimeStr(time, lang);
        // The comparison ignores case, while the fullscreen literal matches only its exact
        // spelling. A position typed as "Fullscreen" therefore travels through the position
        // argument but still gets the fullscreen message, which omits position and scale.
        if ("fullscreen".equalsIgnoreCase(posStr)) {
            return Clientlang.SERVER_SHOW_SUCCESS_FULLSCREEN_VOL.get(lang, fileName, timeStr, volume, players);
        }
        // The scale is formatted with two decimals in the JVM's default locale, for example 0.5
        // becomes "0.50", or "0,50" under a locale that uses a comma.
        return Clientlang.SERVER_SHOW_SUCCESS_VOL.get(lang, fileName, timeStr, posStr, String.format("%.2f", scale), volume, players);
    }

    // ===== Stop command =====
    private static LiteralArgumentBuilder<class_2168> buildStopCommand() {
        // Stop has a single handler on the players argument. Unlike show, players without the mod
        // client are skipped with no message to the sender.
        return class_2170.method_9247("stop")
                .then(class_2170.method_9244("players", class_2186.method_9308())
                        .executes(ctx -> {
                            try {
                                String lang = langFor(ctx);
                                Collection<class_3222> players = class_2186.method_9312(ctx, "players");
                                int sentTo = 0;
                                for (class_3222 target : players) {
                                    if (AnimatedFramesNetworking.doesPlayerHaveModClient(target)) {
                                        AnimatedFramesNetworking.sendCloseDisplay(target);
                                        sentTo++;
                                    }
                                }
                                // The lambda passed to method_9226 can only capture effectively
                                // final locals, and sentTo changes inside the loop, so it is
                                // copied first.
                                final int fSentTo = sentTo;
                                // The success message is sent even when no target had the mod, in
                                // which case it reports "0 player(s)".
                                ctx.getSource().method_9226(() ->
                                        class_2561.method_43470(Clientlang.SERVER_STOP_SUCCESS.get(lang, fSentTo + " player(s)")), true);
                                return 1;
                            } catch (Exception e) {
                                return sendError(ctx, e);
                            }
                        })
                );
    }

    // ===== Status command =====
    private static LiteralArgumentBuilder<class_2168> buildStatusCommand() {
        return class_2170.method_9247("status")
                .executes(ctx -> {
                    try {
                        String lang = langFor(ctx);
                        class_2168 source = ctx.getSource();
                        MinecraftServer server = source.method_9211();
                        // The online total comes from the server itself, and the mod count comes
                        // from AnimatedFramesNetworking's own tracking.
                        int total = server.method_3760().method_14574();
                        int haveMod = AnimatedFramesNetworking.getModClientCount();
                        // Example: 10 players online and 7 reported with the mod gives 3 without.
                        int noMod = total - haveMod;

                        // The four localized lines are joined with "\n" into one message. The last
                        // one is a hint line with no number.
                        source.method_9226(() -> class_2561.method_43470(
                                Clientlang.SERVER_STATUS_ONLINE.get(lang, total) + "\n" +
                                Clientlang.SERVER_STATUS_WITH_MOD.get(lang, haveMod) + "\n" +
                                Clientlang.SERVER_STATUS_WITHOUT_MOD.get(lang, noMod) + "\n" +
                                Clientlang.SERVER_STATUS_HINT.get(lang)
                        ), false);
                        return 1;
                    } catch (Exception e) {
                        return sendError(ctx, e);
                    }
                });
    }

    // ===== Help =====
    private static LiteralArgumentBuilder<class_2168> buildHelpCommand() {
        // Help takes no arguments and has no try/catch. It only reads Clientlang strings for the
        // sender's language.
        return class_2170.method_9247("help")
                .executes(ctx -> {
                    String lang = langFor(ctx);
                    // The lines follow the branch order: header, show usage and description, stop
                    // usage and description, status usage and description, then the position list.
                    String help = Clientlang.HELP_SERVER_HEADER.get(lang) + "\n" +
                            Clientlang.SERVER_SHOW_CMD.get(lang) + "\n" +
                            Clientlang.SERVER_SHOW_DESC.get(lang) + "\n" +
                            Clientlang.SERVER_STOP_CMD.get(lang) + "\n" +
                            Clientlang.SERVER_STOP_DESC.get(lang) + "\n" +
                            Clientlang.SERVER_STATUS_CMD.get(lang) + "\n" +
                            Clientlang.SERVER_STATUS_DESC.get(lang) + "\n" +
                            Clientlang.SERVER_POSITIONS.get(lang);
                    ctx.getSource().method_9226(() -> class_2561.method_43470(help), false);
                    return 1;
                });
    }

    // ===== Suggestion providers =====
    private static SuggestionProvider<class_2168> getFileSuggestionProvider() {
        // Suggestions are computed again on each request by listing the images directory. If it is
        // missing or not a directory, no names are offered.
        return (ctx, builder) -> {
            Path imagesDir = Animatedframes.getImagesDirectory();
            if (Files.isDirectory(imagesDir)) {
                try (var stream = Files.newDirectoryStream(imagesDir)) {
                    for (Path p : stream) {
                        String name = p.getFileName().toString();
                        // The match is done on the lowercased name, but the original spelling is
                        // suggested. "Intro.MP4" matches as "intro.mp4" and is offered as
                        // "Intro.MP4", while "notes.txt" is left out.
                        if (name.toLowerCase().matches(".*\\.(png|jpg|jpeg|gif|mp4)$"))
                            builder.suggest(name);
                    }
                } catch (Exception e) {
                    // A listing failure is only logged. Names added before the failure are still
                    // returned below.
                    Animatedframes.LOGGER.error("File suggestion error", e);
                }
            }
            // This completes with whatever the builder collected, which may be nothing.
            return builder.buildFuture();
        };
    }

    private static SuggestionProvider<class_2168> getPositionSuggestionProvider() {
        // These names are offered for tab completion only. The position argument is a plain word,
        // so other values are not rejected here.
        return (ctx, builder) -> {
            // "fullscreen" is its own literal under show, not tab-completed here
            for (String p : List.of("center", "topleft", "topright", "bottomleft", "bottomright",
                    "topcenter", "bottomcenter", "leftcenter", "rightcenter")) {
                builder.suggest(p);
            }
            return builder.buildFuture();
        };
    }

    // ===== Helpers =====
    private static int sendError(CommandContext<class_2168> ctx, Exception e) {
        // The full stack trace goes to the log, while the sender sees only e.getMessage() inside
        // the localized SERVER_ERROR text, styled with method_27692.
        Animatedframes.LOGGER.error("[ServerCommands] Error", e);
        String lang = langFor(ctx);
        ctx.getSource().method_9213(class_2561.method_43470(Clientlang.SERVER_ERROR.get(lang, e.getMessage()))
                .method_27692(class_124.field_1061));
        // Returning 0 rather than 1 lets the dispatcher's result show that the command failed.
        return 0;
    }

    private static String serverTimeStr(float time, String lang) {
        // The test is an exact float comparison. Only a time of exactly 0 counts as infinite, and
        // any other value, such as 0.5, prints as "0.5s".
        return time == 0f ? Clientlang.SERVER_SHOW_TIME_INFINITE.get(lang) : time + "s";
    }
}
