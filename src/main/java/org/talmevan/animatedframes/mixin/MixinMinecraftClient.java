/*
 * Hooks the start of the client's method_18096 so that, before it runs, the current image display
 * is closed and the current video display is stopped, each fetched through its class's static
 * getCurrent.
 */
package org.talmevan.animatedframes.mixin;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.talmevan.animatedframes.MediaDisplay;
import org.talmevan.animatedframes.MediaVideoDisplay;

@Mixin(class_310.class)
public class MixinMinecraftClient {

    // Releases any active image or video display when the client disconnects.
    @Inject(method = "method_18096(Lnet/minecraft/class_437;)V", at = @At("HEAD"))
    private void onDisconnect(class_437 screen, CallbackInfo ci) {
        // Each release has its own try so an exception from closing the image display cannot skip
        // stopping the video.
        try {
            MediaDisplay current = MediaDisplay.getCurrent();
            // A null result is skipped, so this hook does nothing when no display is active.
            if (current != null) {
                current.close();
            }
        } catch (Exception ignored) {}
        try {
            MediaVideoDisplay video = MediaVideoDisplay.getCurrent();
            if (video != null) {
                video.stop();
            }
        } catch (Exception ignored) {}
    }
}
