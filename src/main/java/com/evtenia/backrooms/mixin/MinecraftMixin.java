/*
 * Replaces the game's frame-rate limit with EngineScreen.frameLimit() whenever f_91080_ on the
 * m_91087_() instance holds an EngineScreen, and leaves the usual limit in place otherwise.
 */
package com.evtenia.backrooms.mixin;

import com.evtenia.backrooms.client.EngineScreen;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class MinecraftMixin {
    /**
     * Both method names are listed with remapping off, so the hook attaches under whichever name
     * is present.
     */
    @Inject(method = {"getFramerateLimit", "m_91275_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void backrooms$frameLimit(CallbackInfoReturnable<Integer> cir) {
        if (Minecraft.m_91087_().f_91080_ instanceof EngineScreen screen) cir.setReturnValue(screen.frameLimit());
    }
}
