package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stand-in of Fabric Loader: reads fabric.mod.json from the classpath, calls the mod's entrypoints
 * for one side, and runs the HEAD injections of the mixins that the mod's mixin configs declare.
 */
public final class FabricLoader {
    private static FabricLoader instance;

    private final EnvType environment;
    private final Path gameDir;
    private final JsonObject mod;

    private FabricLoader(EnvType environment, Path gameDir, JsonObject mod) {
        this.environment = environment;
        this.gameDir = gameDir;
        this.mod = mod;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public EnvType getEnvironmentType() {
        return environment;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** Start of a side: the "main" entrypoints, then the "server" or "client" ones. */
    public static void launch(EnvType environment, Path gameDir) throws ReflectiveOperationException {
        instance = new FabricLoader(environment, gameDir, readJson("fabric.mod.json"));
        JsonObject entrypoints = instance.mod.getAsJsonObject("entrypoints");
        // Entries are read only as class names; Fabric Loader also accepts objects with an adapter
        // and value, and method references.
        for (String key : List.of("main", instance.side())) {
            if (!entrypoints.has(key)) continue;
            for (JsonElement name : entrypoints.getAsJsonArray(key)) {
                Object entrypoint = Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
                if (entrypoint instanceof ModInitializer main) main.onInitialize();
                if (entrypoint instanceof DedicatedServerModInitializer server) server.onInitializeServer();
                if (entrypoint instanceof ClientModInitializer client) client.onInitializeClient();
            }
        }
    }

    /** Runs each mixin method that injects at the HEAD of the given game method, with its arguments. */
    public void applyHeadInjections(String method, Object... args) {
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            JsonObject mixins = readJson(config.getAsString());
            for (String list : List.of("mixins", side())) {
                if (!mixins.has(list)) continue;
                for (JsonElement name : mixins.getAsJsonArray(list)) {
                    try {
                        Class<?> mixin = Class.forName(mixins.get("package").getAsString() + "." + name.getAsString());
                        for (Method handler : mixin.getDeclaredMethods()) {
                            Inject inject = handler.getAnnotation(Inject.class);
                            if (inject == null || !"HEAD".equals(inject.at()[0].value())
                                    || Arrays.stream(inject.method()).noneMatch(m -> m.startsWith(method))) continue;
                            Object[] handlerArgs = Arrays.copyOf(args, args.length + 1);
                            // Never cancellable here, unlike Mixin, where @Inject with cancellable
                            // = true lets cancel() take effect.
                            handlerArgs[args.length] = new CallbackInfo(method, false);
                            handler.setAccessible(true);
                            // A fresh mixin instance per call, while Mixin merges the handler into
                            // the target class and runs it on the target object.
                            handler.invoke(mixin.getDeclaredConstructor().newInstance(), handlerArgs);
                        }
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Mixin " + name + " failed", e);
                    }
                }
            }
        }
    }

    /** "server" or "client": the keys of the side's entrypoints and mixins. */
    private String side() {
        return environment.name().toLowerCase(Locale.ROOT);
    }

    private static JsonObject readJson(String resource) {
        try (Reader reader = new InputStreamReader(FabricLoader.class.getResourceAsStream("/" + resource),
                StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }
}
