/*
 * Holds the mod's shared logger and config directory and runs start-up for each side. The images
 * folder and the client settings file are resolved from configDir each time they are asked for, so
 * setConfigDir has to run before init and clientInit; until then configDir is the relative path
 * config. init creates the images folder before it sets up networking, and clientInit loads the
 * saved language before the plugin handler starts.
 */
package org.talmevan.animatedframes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common state of the mod: its logger, the config directory given by the loader and the images
 * directory under it, and the setup shared by both sides.
 */
public final class Animatedframes {

    private static final String MOD_ID = "animatedframes";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static Path configDir = Path.of("config");

    public static void setConfigDir(Path dir) {
        configDir = dir;
    }

    static Path getConfigDir() {
        return configDir;
    }

    /**
     * The folder that players and the server put their media in.
     */
    public static Path getImagesDirectory() {
        return configDir.resolve(MOD_ID).resolve("images");
    }

    public static void init() {
        try {
            Files.createDirectories(getImagesDirectory());
        } catch (IOException e) {
            LOGGER.error("No se pudo crear la carpeta de imágenes {}", getImagesDirectory(), e);
        }
        AnimatedFramesNetworking.init();
    }

    public static void clientInit() {
        Clientconfig.load();
        PluginChannelHandler.init();
        LOGGER.info("[AnimatedFrames] Cliente listo, idioma {}", Clientconfig.getLang());
    }

    public static void serverInit() {
        LOGGER.info("[AnimatedFrames] Servidor listo, imágenes en {}", getImagesDirectory());
    }
}
