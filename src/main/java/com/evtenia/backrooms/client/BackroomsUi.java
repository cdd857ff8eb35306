/*
 * Static helpers that redraw standard widgets with a shared ink-texture panel and a fixed palette.
 * panel is the common backdrop: it is dimmed when inactive and marked with an underline and ">"
 * when focused and active. button picks a style by widget type: checkboxes get a tick, image
 * buttons are told apart by translation key, and other widgets get centred text or a "label|value"
 * split. slider reads the slider's value through a field resolved once at class load, then draws
 * the track, fill, handle and label. Each drawing method does nothing when the widget's f_93624_
 * is false.
 */
package com.evtenia.backrooms.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.TabButton;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

public final class BackroomsUi {
   private static final Field SLIDER_VALUE;
   /**
    * INK is used for idle text and pictograms, AMBER for accents (ticks, focus marker, values,
    * handle) and MUTED for inactive widgets.
    */
   private static final int INK = -2171964;
   private static final int AMBER = -3493524;
   private static final int MUTED = -9144726;

   private BackroomsUi() {
   }

   private static final ResourceLocation INK_TEXTURE = new ResourceLocation("backrooms", "textures/gui/horror_ink_button.png");

   public static void panel(GuiGraphics g, int x, int y, int w, int h, boolean active, boolean focus) {
      // Blending lets the shader alpha take effect: 1.0 when active, 0.52 otherwise. The colour is
      // reset afterwards so later draws are not tinted.
      RenderSystem.enableBlend();
      g.m_280246_(1.0F, 1.0F, 1.0F, active ? 1.0F : 0.52F);
      // Stretches the 1504×330 region at (16, 350) of the 1536×1024 sheet over the widget plus a 2
      // px margin on every side.
      g.m_280411_(INK_TEXTURE, x - 2, y - 2, w + 4, h + 4, 16.0F, 350.0F, 1504, 330, 1536, 1024);
      g.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
      if (focus && active) {
         g.m_280509_(x + 8, y + h - 4, x + w - 8, y + h - 3, -6453159);
         g.m_280056_(Minecraft.m_91087_().f_91062_, ">", x + 4, y + (h - 8) / 2, AMBER, false);
      }

   }

   /**
    * Uses the same key test as button; a message that is not translatable yields an empty key,
    * which matches neither word.
    */
   public static boolean knownImageButton(AbstractWidget w) {
      Component message = w.m_6035_();
      String key = message.m_214077_() instanceof TranslatableContents t ? t.m_237508_() : "";
      return key.contains("language") || key.contains("accessibility");
   }

   public static void button(GuiGraphics g, AbstractWidget w) {
      if (w.f_93624_) {
         int x = w.m_252754_();
         int y = w.m_252907_();
         int width = w.m_5711_();
         int height = w.m_93694_();
         // A selected tab counts as focused even when m_198029_ is false.
         boolean focus = w.m_198029_() || w instanceof TabButton && ((TabButton)w).m_274319_();
         Font font = Minecraft.m_91087_().f_91062_;
         if (w instanceof Checkbox) {
            Checkbox checkbox = (Checkbox)w;
            // The panel is always 20 px wide whatever the widget's width; no label is drawn.
            panel(g, x, y, 20, height, w.f_93623_, focus);
            if (checkbox.m_93840_()) {
               // Three rectangles around the vertical middle form a tick; at height 20 the middle
               // is y + 10.
               g.m_280509_(x + 5, y + height / 2, x + 9, y + height / 2 + 2, AMBER);
               g.m_280509_(x + 8, y + height / 2 - 3, x + 10, y + height / 2 + 3, AMBER);
               g.m_280509_(x + 10, y + height / 2 - 5, x + 13, y + height / 2, AMBER);
            }

         } else if (w instanceof ImageButton) {
            Component message = w.m_6035_();
            String key = message.m_214077_() instanceof TranslatableContents t ? t.m_237508_() : "";
            // Unknown image buttons only get a top and bottom rule.
            if (!key.contains("language") && !key.contains("accessibility")) {
               int c = focus ? AMBER : -11117752;
               g.m_280509_(x, y, x + width, y + 1, c);
               g.m_280509_(x, y + height - 1, x + width, y + height, c);
            } else {
               panel(g, x, y, width, height, w.f_93623_, focus);
               // "language" is tested first, so a key containing both words gets "Aa".
               if (key.contains("language")) {
                  g.m_280137_(font, "Aa", x + width / 2, y + (height - 8) / 2, INK);
               } else {
                  // Pixel figure for the accessibility button.
                  int cx = x + width / 2;
                  g.m_280509_(cx - 1, y + 4, cx + 2, y + 7, INK);
                  g.m_280509_(cx - 5, y + 8, cx + 6, y + 10, INK);
                  g.m_280509_(cx - 1, y + 9, cx + 2, y + 13, INK);
                  g.m_280509_(cx - 3, y + 13, cx, y + 17, INK);
                  g.m_280509_(cx + 1, y + 13, cx + 4, y + 17, INK);
               }

            }
         } else {
            panel(g, x, y, width, height, w.f_93623_, focus);
            String raw = w.m_6035_().getString();
            int color = w.f_93623_ ? (focus ? -1056851 : INK) : MUTED;
            // "label|value" draws the label on the left and the value right-aligned.
            if (raw.contains("|")) {
               // The split limit of 2 keeps any later '|' in the value. The label gets width −
               // valueWidth − 22 px, so width 200 with a 30 px value leaves 148 px.
               String[] pair = raw.split("\\|", 2);
               String right = pair[1];
               g.m_280056_(font, font.m_92834_(pair[0], Math.max(0, width - font.m_92895_(right) - 22)), x + 8, y + (height - 8) / 2, color, false);
               g.m_280056_(font, right, x + width - font.m_92895_(right) - 8, y + (height - 8) / 2, w.f_93623_ ? AMBER : MUTED, false);
            } else {
               // Text is trimmed to leave 7 px on each side, then centred.
               String text = font.m_92834_(raw, Math.max(0, width - 14));
               g.m_280056_(font, text, x + (width - font.m_92895_(text)) / 2, y + (height - 8) / 2, color, false);
            }

         }
      }
   }

   public static void slider(GuiGraphics g, AbstractWidget w) {
      if (w.f_93624_) {
         double value;
         try {
            value = SLIDER_VALUE.getDouble(w);
         } catch (IllegalAccessException e) {
            // The checked reflection exception is rethrown unchecked, so the draw call fails
            // instead of skipping the widget.
            throw new IllegalStateException("Slider value access failed", e);
         }

         int x = w.m_252754_();
         int y = w.m_252907_();
         int width = w.m_5711_();
         int height = w.m_93694_();
         panel(g, x, y, width, height, w.f_93623_, w.m_198029_());
         // The value is clamped to 0–1 over a width − 11 span so the 3 px handle stays inside the
         // track. At width 150 and value 1, the handle starts at x + 143 and ends at x + 146,
         // which is width − 4.
         int handle = x + 4 + (int)(Math.max(0.0, Math.min(1.0, value)) * (double)(width - 11));
         g.m_280509_(x + 4, y + height - 5, x + width - 4, y + height - 3, -12104389);
         g.m_280509_(x + 4, y + height - 5, handle + 2, y + height - 3, w.f_93623_ ? -6189997 : MUTED);
         g.m_280509_(handle, y + height - 7, handle + 3, y + height - 2, w.f_93623_ ? AMBER : MUTED);
         Font font = Minecraft.m_91087_().f_91062_;
         // The label sits at y + 3, above the track, trimmed to width − 12.
         String label = font.m_92834_(w.m_6035_().getString(), width - 12);
         g.m_280056_(font, label, x + (width - font.m_92895_(label)) / 2, y + 3, w.f_93623_ ? INK : MUTED, false);
      }
   }

   static {
      // The slider's normalized value field is not exposed, so it is read reflectively.
      SLIDER_VALUE = ObfuscationReflectionHelper.findField(AbstractSliderButton.class, "f_93577_");
   }
}
