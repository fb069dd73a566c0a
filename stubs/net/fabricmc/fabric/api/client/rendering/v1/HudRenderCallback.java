package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_332;

/** Stand-in of Fabric API's HUD render callback. */
@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = new Event<>(listeners -> (drawContext, tickDelta) ->
            listeners.forEach(l -> l.onHudRender(drawContext, tickDelta)));

    void onHudRender(class_332 drawContext, float tickDelta);
}
