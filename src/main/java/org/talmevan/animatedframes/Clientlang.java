/*
 * Each constant pairs an English and a Spanish format string, and callers pass arguments in the
 * order its %s placeholders appear. get() and format() read the current language from Clientconfig
 * on every call, so a language change applies to the next message without rebuilding anything. All
 * routes end in get(lang, args), which runs String.format, where %% in a pattern prints a literal
 * percent sign, as in the volume texts.
 */
package org.talmevan.animatedframes;

import java.util.Locale;

/**
 * Chat texts in English and Spanish. Placeholders follow the order the callers pass.
 */
public enum Clientlang {
    // Client: /mediac
    SHOW_PLAYING("Playing %s", "Reproduciendo %s"),
    /**
     * With clip.mp4, the text no time limit and 30 as arguments this prints Playing clip.mp4 (no
     * time limit, fullscreen, volume 30%).
     */
    SHOW_PLAYING_FULLSCREEN_VOL("Playing %s (%s, fullscreen, volume %s%%)",
            "Reproduciendo %s (%s, pantalla completa, volumen %s%%)"),
    /**
     * The arguments are file, time, position, scale and volume. For example, a.png, 1.5s,
     * bottomright, 0.50 and 80 print Playing a.png (1.5s, bottomright, scale 0.50, volume 80%).
     */
    SHOW_PLAYING_FULL_VOL("Playing %s (%s, %s, scale %s, volume %s%%)",
            "Reproduciendo %s (%s, %s, escala %s, volumen %s%%)"),
    SHOW_TIME_INFINITE("no time limit", "sin límite de tiempo"),
    LIST_NOT_FOUND("Media folder not found: %s", "No se encontró la carpeta de medios: %s"),
    LIST_ERROR("Error reading the media files", "Error al leer los archivos"),
    LIST_EMPTY("No media files found", "No hay archivos de medios"),
    LIST_HEADER("Media files (%s):", "Archivos de medios (%s):"),
    STOP_STOPPED("Media stopped", "Reproducción detenida"),
    STOP_NONE("Nothing is playing", "No se está reproduciendo nada"),
    LANG_USAGE("Usage: /mediac lang <code> (en, es)", "Uso: /mediac lang <código> (en, es)"),
    LANG_INVALID("Invalid language. Valid: en, es", "Idioma no válido. Válidos: en, es"),
    LANG_CHANGED("Language is now %s", "El idioma ahora es %s"),
    FILE_NOT_FOUND("File not found: %s", "Archivo no encontrado: %s"),
    FILE_LOAD_ERROR("Could not load %s", "No se pudo cargar %s"),
    PLUGIN_PLAYBACK_STOPPED("Playback stopped by the server", "El servidor detuvo la reproducción"),
    PLUGIN_CONNECTED("Connected to the server plugin", "Conectado al plugin del servidor"),
    PLUGIN_RESPONDED("Plugin responded in %s ms", "El plugin respondió en %s ms"),

    // Server: /medias
    SERVER_SHOW_NO_MOD("%s does not have the mod", "%s no tiene el mod"),
    /**
     * Takes the same arguments as SHOW_PLAYING_FULLSCREEN_VOL, with the target players added last.
     */
    SERVER_SHOW_SUCCESS_FULLSCREEN_VOL("Showing %s (%s, fullscreen, volume %s%%) to %s",
            "Mostrando %s (%s, pantalla completa, volumen %s%%) a %s"),
    /**
     * Takes the same arguments as SHOW_PLAYING_FULL_VOL, followed by the players.
     */
    SERVER_SHOW_SUCCESS_VOL("Showing %s (%s, %s, scale %s, volume %s%%) to %s",
            "Mostrando %s (%s, %s, escala %s, volumen %s%%) a %s"),
    SERVER_SHOW_TIME_INFINITE("no time limit", "sin límite de tiempo"),
    SERVER_STOP_SUCCESS("Media stopped for %s", "Reproducción detenida para %s"),
    SERVER_STATUS_ONLINE("Players online: %s", "Jugadores conectados: %s"),
    SERVER_STATUS_WITH_MOD("With the mod: %s", "Con el mod: %s"),
    SERVER_STATUS_WITHOUT_MOD("Without the mod: %s", "Sin el mod: %s"),
    SERVER_STATUS_HINT("Players without the mod can't see media", "Los jugadores sin el mod no pueden ver los medios"),
    HELP_SERVER_HEADER("=== /medias help ===", "=== Ayuda de /medias ==="),
    SERVER_SHOW_CMD("/medias show <players> <file> [time] [fullscreen [volume] | position [scale [volume]]]",
            "/medias show <jugadores> <archivo> [tiempo] [fullscreen [volumen] | posición [escala [volumen]]]"),
    SERVER_SHOW_DESC("  Shows a picture, GIF or MP4 to players", "  Muestra una imagen, GIF o MP4 a jugadores"),
    SERVER_STOP_CMD("/medias stop <players>", "/medias stop <jugadores>"),
    SERVER_STOP_DESC("  Stops the media of players", "  Detiene los medios de jugadores"),
    SERVER_STATUS_CMD("/medias status", "/medias status"),
    SERVER_STATUS_DESC("  How many players have the mod", "  Cuántos jugadores tienen el mod"),
    SERVER_POSITIONS("Positions: center, topleft, topright, bottomleft, bottomright, topcenter, bottomcenter, leftcenter, rightcenter, fullscreen",
            "Posiciones: center, topleft, topright, bottomleft, bottomright, topcenter, bottomcenter, leftcenter, rightcenter, fullscreen"),
    SERVER_ERROR("Error: %s", "Error: %s");

    private final String en;
    private final String es;

    Clientlang(String en, String es) {
        this.en = en;
        this.es = es;
    }

    /** Text in the client's language. */
    public String get() {
        return get(Clientconfig.getLang());
    }

    /** Text in the client's language, with args. */
    public String format(Object... args) {
        return get(Clientconfig.getLang(), args);
    }

    /** Text in lang ("es" gives Spanish, anything else English), with args. */
    public String get(String lang, Object... args) {
        // Any lang other than exactly es selects English, including null and ES. Locale.ROOT keeps
        // the output independent of the JVM's default locale. Extra arguments are ignored, so
        // get() with none works for plain texts. A pattern with placeholders needs enough
        // arguments, because String.format throws MissingFormatArgumentException when there are
        // fewer.
        return String.format(Locale.ROOT, "es".equals(lang) ? es : en, args);
    }
}
