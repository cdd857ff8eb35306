/*
 * Swaps the vanilla look of buttons, tab buttons, sliders and recognised image buttons for
 * BackroomsUi drawing, and draws BackroomsUi.button over checkboxes after their normal rendering.
 * The HEAD hook either cancels vanilla rendering or returns early. The TAIL hook is only reached
 * in the second case, and it acts only on checkboxes.
 */
package com.evtenia.backrooms.mixin;

import com.evtenia.backrooms.client.BackroomsUi;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.TabButton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({AbstractButton.class, TabButton.class, AbstractSliderButton.class, ImageButton.class, Checkbox.class})
public abstract class WidgetThemeMixin {
    @Inject(method = {"renderWidget", "m_87963_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void backrooms$theme(GuiGraphics graphics, int mouseX, int mouseY, float partial, CallbackInfo ci) {
        // The double cast is needed because the mixin class is not a subtype of AbstractWidget at
        // compile time.
        AbstractWidget widget = (AbstractWidget) (Object) this;
        // Checkboxes keep vanilla rendering here; the TAIL hook below themes them afterwards.
        if (widget instanceof Checkbox) return;
        // Image buttons that BackroomsUi.knownImageButton rejects fall through to vanilla drawing.
        if (widget instanceof ImageButton && !BackroomsUi.knownImageButton(widget)) return;
        if (widget instanceof AbstractSliderButton) BackroomsUi.slider(graphics, widget);
        else BackroomsUi.button(graphics, widget);
        ci.cancel();
    }

    @Inject(method = {"renderWidget", "m_87963_"}, at = @At("TAIL"), remap = false)
    private void backrooms$checkbox(GuiGraphics graphics, int mouseX, int mouseY, float partial, CallbackInfo ci) {
        if ((Object) this instanceof Checkbox box) BackroomsUi.button(graphics, box);
    }
}
