/*
 * Suppresses all toast drawing while f_91080_ holds an EngineScreen or WorldOpeningScreen, and
 * renders toasts normally under any other screen.
 */
package com.evtenia.backrooms.mixin;

import com.evtenia.backrooms.client.EngineScreen;
import com.evtenia.backrooms.client.WorldOpeningScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ToastComponent.class)
public abstract class ToastComponentMixin {
    @Inject(method = {"render", "m_94920_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void backrooms$sceneOverlay(GuiGraphics graphics, CallbackInfo ci) {
        // BackroomsTitleScreen is not part of this test, so toasts still draw over it even though
        // MusicManagerMixin stops music there.
        if (Minecraft.m_91087_().f_91080_ instanceof EngineScreen || Minecraft.m_91087_().f_91080_ instanceof WorldOpeningScreen) ci.cancel();
    }
}
