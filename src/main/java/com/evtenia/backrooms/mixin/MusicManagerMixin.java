/*
 * Skips the music manager's whole tick whenever f_91080_ holds an EngineScreen,
 * BackroomsTitleScreen or WorldOpeningScreen; with any other screen the tick runs unchanged.
 */
package com.evtenia.backrooms.mixin;

import com.evtenia.backrooms.client.BackroomsTitleScreen;
import com.evtenia.backrooms.client.EngineScreen;
import com.evtenia.backrooms.client.WorldOpeningScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.MusicManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MusicManager.class)
public abstract class MusicManagerMixin {
    @Inject(method = {"tick", "m_120183_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void backrooms$ownAmbience(CallbackInfo ci) {
        // Cancelling at HEAD skips the entire tick body, and this test repeats every tick, so
        // normal ticking resumes on the first tick after the screen changes.
        if (Minecraft.m_91087_().f_91080_ instanceof EngineScreen || Minecraft.m_91087_().f_91080_ instanceof BackroomsTitleScreen || Minecraft.m_91087_().f_91080_ instanceof WorldOpeningScreen) ci.cancel();
    }
}
