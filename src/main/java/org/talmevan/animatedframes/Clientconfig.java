/*
 * Keeps the client's chat language in memory and in a properties file under the config directory.
 * load runs at client start and accepts only a code listed in VALID_LANGS. setLang changes the
 * value in memory first and then writes the file, so a failed write still changes the language for
 * this session. Clientlang reads getLang every time it formats a message.
 */
package org.talmevan.animatedframes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

/**
 * Client settings: the chat language, kept in animatedframes/client.properties.
 */
public class Clientconfig {

    /** Languages Clientlang has texts for. */
    public static final List<String> VALID_LANGS = List.of("en", "es");

    /**
     * The field is volatile so that a change made by setLang or load on one thread is seen by
     * threads that format messages.
     */
    private static volatile String lang = "en";

    public static boolean isValidLang(String code) {
        return code != null && VALID_LANGS.contains(code);
    }

    public static String getLang() {
        return lang;
    }

    public static void setLang(String code) {
        lang = code;
        Properties props = new Properties();
        props.setProperty("lang", code);
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                props.store(out, null);
            }
        } catch (IOException e) {
            Animatedframes.LOGGER.error("[Clientconfig] Could not save {}", file, e);
        }
    }

    /** Reads the saved language back, if there is one. */
    public static void load() {
        Path file = file();
        // When there is no saved file yet, the default en stays.
        if (!Files.exists(file)) return;
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            Animatedframes.LOGGER.error("[Clientconfig] Could not read {}", file, e);
            return;
        }
        String code = props.getProperty("lang");
        // A missing or unknown code leaves the current value as it is.
        if (isValidLang(code)) lang = code;
    }

    private static Path file() {
        return Animatedframes.getConfigDir().resolve("animatedframes").resolve("client.properties");
    }
}
