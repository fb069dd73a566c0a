package org.talmevan.animatedframes.fabric;

import net.fabricmc.api.DedicatedServerModInitializer;

/**
 * Entrypoint para servidores dedicados.
 *
 * Delega en AnimatedframesFabric.initServer(). Para evitar doble
 * inicialización se usa un flag estático: si ya se inicializó por la
 * vía del ModInitializer, esta llamada no hace nada.
 */
public class Animatedframesfabricserver implements DedicatedServerModInitializer {

    // Evita que se registren dos veces los receivers si el servidor
    // dedicado ejecuta tanto onInitialize() como onInitializeServer()
    private static volatile boolean initialized = false;

    /**
     * Shared with AnimatedframesFabric.initServer(), which checks this flag and then marks it.
     * Whichever entrypoint runs first does the setup.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    public static void markInitialized() {
        initialized = true;
    }

    /**
     * If onInitialize() already ran the setup, this call has no effect.
     */
    @Override
    public void onInitializeServer() {
        // Reutilizar la lógica central de AnimatedframesFabric
        AnimatedframesFabric.initServer();
    }
}
