/*
 * Builds the client-only "mediac" command tree with Brigadier and carries out its subcommands on
 * the client. "show" opens a media file through MediaDisplay.openDisplay, with defaults for any
 * trailing argument left out, and echoes a localized summary. "list" and file-name suggestions
 * both scan Animatedframes.getImagesDirectory() with the same extension filter. "stop" closes the
 * active image or video display, and "lang" stores a new language and forwards it to the server.
 * All feedback goes through sendMsg, which drops messages when its client-side target is null.
 */
package org.talmevan.animatedframes;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public class ClientCommands {
    /**
     * Generic in the source type S, so any dispatcher can take the tree; no command reads the
     * source, and each one acts on client singletons.
     */
    public static <S> void register(CommandDispatcher<S> dispatcher) {
        dispatcher.register(
                LiteralArgumentBuilder.<S>literal("mediac")
                        .then(LiteralArgumentBuilder.<S>literal("list")
                                .executes(getListCommand()))

                        .then(LiteralArgumentBuilder.<S>literal("stop")
                                .executes(getStopCommand()))

                        // /mediac lang — Cambiar idioma de Media Client
                        .then(LiteralArgumentBuilder.<S>literal("lang")
                                .executes(getLangUsageCommand())
                                .then(RequiredArgumentBuilder.<S, String>argument("language", StringArgumentType.word())
                                        .suggests(getLangSuggestionProvider())
                                        .executes(getLangCommand())))

                        // /mediac show <file> [time] [position] [scale] [volume]
                        .then(buildShowCommand())
        );
    }

    /**
     * Each depth of the tree is executable, so trailing arguments are optional; missing values
     * fall back to position "center", scale 1.0 and volume 80.
     */
    private static <S> LiteralArgumentBuilder<S> buildShowCommand() {
        return LiteralArgumentBuilder.<S>literal("show")
                .then(RequiredArgumentBuilder.<S, String>argument("file", StringArgumentType.word())
                        .suggests(getFileSuggestionProvider())
                        .executes(getShowMinimal())

                        .then(RequiredArgumentBuilder.<S, Float>argument("time", FloatArgumentType.floatArg(0.0f))
                                .executes(getShowWithTime())

                                .then(LiteralArgumentBuilder.<S>literal("fullscreen")
                                        .executes(context -> {
                                            String file = StringArgumentType.getString(context, "file");
                                            float time = FloatArgumentType.getFloat(context, "time");
                                            MediaDisplay.openDisplay(file, time, "fullscreen", 1.0f, 80);
                                            sendMsg(buildPlayingMessage(file, time, "fullscreen", 1.0f, 80));
                                            return 1;
                                        })
                                        .then(RequiredArgumentBuilder.<S, Integer>argument("volume", IntegerArgumentType.integer(0, 100))
                                                .executes(context -> {
                                                    String file = StringArgumentType.getString(context, "file");
                                                    float time = FloatArgumentType.getFloat(context, "time");
                                                    int volume = IntegerArgumentType.getInteger(context, "volume");
                                                    MediaDisplay.openDisplay(file, time, "fullscreen", 1.0f, volume);
                                                    sendMsg(buildPlayingMessage(file, time, "fullscreen", 1.0f, volume));
                                                    return 1;
                                                }))
                                )

                                .then(RequiredArgumentBuilder.<S, String>argument("position", StringArgumentType.word())
                                        .suggests(getPositionSuggestionProvider())
                                        .executes(getShowWithPos())

                                        .then(RequiredArgumentBuilder.<S, Float>argument("scale", FloatArgumentType.floatArg(0.05f, 10.0f))
                                                .executes(getShowFull())

                                                .then(RequiredArgumentBuilder.<S, Integer>argument("volume", IntegerArgumentType.integer(0, 100))
                                                        .executes(getShowFullVol())
                                                )
                                        )
                                )
                        )
                );
    }

    private static <S> Command<S> getShowMinimal() { // /mediac show <file>
        return context -> {
            String file = StringArgumentType.getString(context, "file");
            MediaDisplay.openDisplay(file, 0.0f, "center", 1.0f, 80);
            // The shortest form uses the plain playing message without time, position or scale;
            // every longer form goes through buildPlayingMessage.
            sendMsg(class_2561.method_43470(Clientlang.SHOW_PLAYING.format(file)));
            return 1;
        };
    }

    private static <S> Command<S> getShowWithTime() { // /mediac show <file> <time>
        return context -> {
            String file = StringArgumentType.getString(context, "file");
            float time = FloatArgumentType.getFloat(context, "time");
            MediaDisplay.openDisplay(file, time, "center", 1.0f, 80);
            sendMsg(buildPlayingMessage(file, time, "center", 1.0f, 80));
            return 1;
        };
    }

    private static <S> Command<S> getShowWithPos() { // /mediac show <file> <time> <position>
        return context -> {
            String file = StringArgumentType.getString(context, "file");
            float time = FloatArgumentType.getFloat(context, "time");
            String position = StringArgumentType.getString(context, "position");
            MediaDisplay.openDisplay(file, time, position, 1.0f, 80);
            sendMsg(buildPlayingMessage(file, time, position, 1.0f, 80));
            return 1;
        };
    }

    private static <S> Command<S> getShowFull() { // /mediac show <file> <time> <position> <scale>
        return context -> {
            String file = StringArgumentType.getString(context, "file");
            float time = FloatArgumentType.getFloat(context, "time");
            String position = StringArgumentType.getString(context, "position");
            float scale = FloatArgumentType.getFloat(context, "scale");
            MediaDisplay.openDisplay(file, time, position, scale, 80);
            sendMsg(buildPlayingMessage(file, time, position, scale, 80));
            return 1;
        };
    }

    private static <S> Command<S> getShowFullVol() { // /mediac show <file> <time> <position> <scale> <volume>
        return context -> {
            String file = StringArgumentType.getString(context, "file");
            float time = FloatArgumentType.getFloat(context, "time");
            String position = StringArgumentType.getString(context, "position");
            float scale = FloatArgumentType.getFloat(context, "scale");
            int volume = IntegerArgumentType.getInteger(context, "volume");
            MediaDisplay.openDisplay(file, time, position, scale, volume);
            sendMsg(buildPlayingMessage(file, time, position, scale, volume));
            return 1;
        };
    }

    /**
     * Fullscreen is matched without regard to case, and the scale is left out of that message.
     * Example: ("a.gif", 2.5, "topleft", 0.5, 60) formats with "2.5s", "topleft", "0.50" and 60.
     */
    private static class_2561 buildPlayingMessage(String file, float time, String position, float scale, int volume) {
        if ("fullscreen".equalsIgnoreCase(position)) {
            return class_2561.method_43470(Clientlang.SHOW_PLAYING_FULLSCREEN_VOL.format(
                    file, timeStr(time), volume
            ));
        }
        return class_2561.method_43470(Clientlang.SHOW_PLAYING_FULL_VOL.format(
                file, timeStr(time), position, scaleStr(scale), volume
        ));
    }

    private static <S> Command<S> getListCommand() {
        return context -> {
            Path dir = Animatedframes.getImagesDirectory();
            // A missing path and a path that is a regular file both lead to the red not-found
            // message, and the command still returns 1.
            if (!Files.exists(dir) || !Files.isDirectory(dir)) {
                sendMsg(class_2561.method_43470(Clientlang.LIST_NOT_FOUND.format(dir.toString()))
                        .method_27692(class_124.field_1061));
                return 1;
            }
            List<String> files = new ArrayList<>();
            // Only direct entries are scanned, not subfolders; the stream is closed by
            // try-with-resources even when an error occurs.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
                for (Path path : stream) {
                    String name = path.getFileName().toString();
                    if (isValidMediaFile(name)) files.add(name);
                }
            } catch (Exception e) {
                Animatedframes.LOGGER.error("Error listing media files", e);
                sendMsg(class_2561.method_43470(Clientlang.LIST_ERROR.get())
                        .method_27692(class_124.field_1061));
                // Returning 0 marks the command as failed only for the listing error; an empty
                // folder still returns 1.
                return 0;
            }
            // Directory order is not fixed, so names are sorted to give a stable listing.
            Collections.sort(files);
            if (files.isEmpty()) {
                sendMsg(class_2561.method_43470(Clientlang.LIST_EMPTY.get())
                        .method_27692(class_124.field_1054));
                return 1;
            }
            sendMsg(class_2561.method_43470(Clientlang.LIST_HEADER.format(files.size())));
            StringBuilder line = new StringBuilder();
            for (String file : files) {
                // Each name is quoted and joined with " | ", and the output is split into lines of
                // about 190 characters.
                String entry = "'" + file + "'";
                if (line.length() > 0) line.append(" | ");
                // The separator is added before this check, so a flushed line ends with " | " and
                // the next line starts with the entry. Example: a 180-character line plus the
                // separator is 183; a 15-character entry makes 198, which is over 190, so the 183
                // characters are sent and the entry begins a new line.
                if (line.length() + entry.length() > 190) {
                    sendMsg(class_2561.method_43470("  " + line)
                            .method_27692(class_124.field_1080));
                    line = new StringBuilder();
                }
                line.append(entry);
            }
            if (line.length() > 0) {
                sendMsg(class_2561.method_43470("  " + line)
                        .method_27692(class_124.field_1080));
            }
            return 1;
        };
    }

    private static <S> Command<S> getStopCommand() {
        return context -> {
            // The image display takes precedence: when both displays exist, only the image display
            // is closed here, while the server close packet handler stops both.
            MediaDisplay d = MediaDisplay.getCurrent();
            MediaVideoDisplay v = MediaVideoDisplay.getCurrent();
            if (d != null) {
                d.close();
                sendMsg(class_2561.method_43470(Clientlang.STOP_STOPPED.get())
                        .method_27692(class_124.field_1054));
            } else if (v != null) {
                v.stop();
                sendMsg(class_2561.method_43470(Clientlang.STOP_STOPPED.get())
                        .method_27692(class_124.field_1054));
            } else {
                sendMsg(class_2561.method_43470(Clientlang.STOP_NONE.get())
                        .method_27692(class_124.field_1080));
            }
            return 1;
        };
    }

    private static <S> Command<S> getLangUsageCommand() {
        return context -> {
            sendMsg(class_2561.method_43470(Clientlang.LANG_USAGE.get()));
            return 1;
        };
    }

    private static <S> Command<S> getLangCommand() {
        return context -> {
            // The word is lowercased before validation, matching the server's handling, so "ES"
            // and "es" behave the same.
            String newLang = StringArgumentType.getString(context, "language").toLowerCase();
            if (!Clientconfig.isValidLang(newLang)) {
                sendMsg(class_2561.method_43470(Clientlang.LANG_INVALID.get())
                        .method_27692(class_124.field_1061));
                return 0;
            }
            Clientconfig.setLang(newLang);
            // The config is saved before the server is told, and when no packet sender is
            // installed the send is skipped without an error.
            AnimatedFramesNetworking.sendSetLang(newLang);
            sendMsg(class_2561.method_43470(Clientlang.LANG_CHANGED.format(newLang)));
            return 1;
        };
    }

    private static <S> SuggestionProvider<S> getLangSuggestionProvider() {
        return (context, builder) -> {
            // Offers every entry of Clientconfig.VALID_LANGS no matter what has been typed; the
            // builder is not filtered by prefix here.
            Clientconfig.VALID_LANGS.forEach(builder::suggest);
            return builder.buildFuture();
        };
    }

    private static <S> SuggestionProvider<S> getFileSuggestionProvider() {
        return (context, builder) -> {
            Path dir = Animatedframes.getImagesDirectory();
            // Unlike "list", a missing folder gives an empty suggestion list with no message.
            if (Files.isDirectory(dir)) {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
                    for (Path path : stream) {
                        String name = path.getFileName().toString();
                        if (isValidMediaFile(name)) builder.suggest(name);
                    }
                } catch (Exception e) {
                    Animatedframes.LOGGER.error("File suggestion error", e);
                }
            }
            return builder.buildFuture();
        };
    }

    private static <S> SuggestionProvider<S> getPositionSuggestionProvider() {
        return (context, builder) -> {
            for (String p : List.of("center", "topleft", "topright",
                    "bottomleft", "bottomright", "topcenter",
                    "bottomcenter", "leftcenter", "rightcenter")) {
                builder.suggest(p);
            }
            return builder.buildFuture();
        };
    }

    /**
     * An exact zero is shown with the localized infinite label; any other value gets one decimal,
     * so 2.45 becomes "2.5s" (or "2.4s" by float rounding), using the default locale.
     */
    private static String timeStr(float time) {
        return time == 0f ? Clientlang.SHOW_TIME_INFINITE.get()
                : String.format("%.1fs", time);
    }

    /**
     * Scale is shown with two decimals, so 1.0 becomes "1.00".
     */
    private static String scaleStr(float scale) {
        return String.format("%.2f", scale);
    }

    /**
     * The name is lowercased before matching, so "Clip.MP4" counts; the whole name must end in one
     * of the five extensions, and "gif.txt" does not.
     */
    private static boolean isValidMediaFile(String name) {
        return name.toLowerCase().matches(".*\\.(png|jpg|jpeg|gif|mp4)$");
    }

    private static void sendMsg(class_2561 component) {
        // The message is dropped, not queued, while this field is null.
        if (class_310.method_1551().field_1724 != null) {
            class_310.method_1551().field_1724.method_43496(component);
        }
    }
}
