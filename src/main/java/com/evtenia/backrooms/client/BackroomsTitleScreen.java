/*
 * Replaces the title menu with one that renders a live engine scene behind the usual buttons and
 * adds a "Backrooms" button that opens EngineScreen. Each run of m_7856_ releases any earlier
 * scene, reloads the config and caps its quality. The first frame after that builds the
 * simulation, renderer and audio. Every frame then advances a clamped clock, poses a slowly
 * swaying camera, renders, and draws a gradient, logo, tagline and widgets on top. A render
 * failure falls back to a flat fill, and m_7861_ frees the native resources.
 */
package com.evtenia.backrooms.client;

import com.evtenia.backrooms.engine.Simulation;
import com.evtenia.backrooms.engine.World;
import com.evtenia.backrooms.render.EngineRenderer;

import java.util.Iterator;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.PlainTextButton;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class BackroomsTitleScreen extends TitleScreen {
   private static final ResourceLocation TITLE = new ResourceLocation("backrooms", "textures/gui/menu_title.png");
   private EngineConfig config;
   private EngineRenderer renderer;
   private Simulation scene;
   private AudioEngine audio;
   /**
    * Timestamp of the last frame in nanoseconds, used to derive each frame's delta.
    */
   private long previous;
   /**
    * Sum of clamped frame deltas in seconds; it drives both the camera sway and the scene time.
    */
   private double clock;
   /**
    * Limits scene construction to one try per setup; releaseScene clears it so a new setup builds
    * again.
    */
   private boolean prepareAttempted;

   public BackroomsTitleScreen() {
      super(false);
   }

   @Override
   protected void m_7856_() {
      // Closes any renderer and audio left from an earlier setup before the flag is cleared, so
      // they are not replaced while still open.
      this.releaseScene();
      super.m_7856_();
      // Right of Singleplayer, in the column of the accessibility button: free in the game's own menu.
      this.m_142416_(Button.m_253074_(Component.m_237113_("Backrooms"), button -> this.f_96541_.m_91152_(new EngineScreen(this)))
            .m_252987_(this.f_96543_ / 2 + 104, this.f_96544_ / 4 + 48, 98, 20).m_253136_());
      this.config = EngineConfig.load();
      if (!this.config.detected) {
         this.config.detect();
      }

      // The menu backdrop is capped at a moderate quality level.
      this.config.quality = Math.min(this.config.quality, 2);
      // Restarting the timestamp keeps time spent before setup out of the first delta.
      this.previous = System.nanoTime();
      this.prepareAttempted = false;
   }

   @Override
   public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
      long now = System.nanoTime();
      // The delta is clamped to 0–0.1 s, so a 250 ms stall advances the clock only 0.1 s and a
      // backwards clock step adds nothing.
      double dt = Math.min(0.1, Math.max(0.0, (double)(now - this.previous) * 1.0E-9));
      this.previous = now;
      this.clock += dt;
      // The scene is built lazily on the first frame; a failure falls back to a flat backdrop.
      if (!this.prepareAttempted) {
         this.prepareAttempted = true;

         try {
            this.scene = Simulation.sharedPlayerBody(World.openingCinematic());
            this.scene.setEncountersEnabled(false);
            this.renderer = new EngineRenderer(this.scene.world, this.config);
            this.audio = new AudioEngine();
         } catch (Exception error) {
            System.err.println("[Backrooms] Title scene: " + error);
            if (this.renderer != null) {
               this.renderer.close();
            }

            this.renderer = null;
         }

         // Construction time is excluded from the next frame's delta.
         this.previous = System.nanoTime();
      }

      if (this.renderer != null) {
         try {
            // The fourth pose value swings 1.1 ± 0.14 with a period of about 74 s (2π / 0.085).
            double sway = Math.sin(this.clock * 0.085) * 0.14;
            this.renderer.cinematicClark(null);
            this.renderer.cinematicCamera(new EngineRenderer.CameraPose(41.8, 2.62, 56.5, 1.1 + sway, 0.04 + Math.sin(this.clock * 0.11) * 0.007, 0.0, 78.0F));
            this.scene.time = this.clock;
            this.renderer.presentation((float)this.clock, 0.0F, 0.0F, 0.0F, 0.0F);
            this.renderer.render(this.scene, this.config, (float)this.clock, 1.62F, false, 0.0F, 1.0F);
         } catch (Exception error) {
            System.err.println("[Backrooms] Title render: " + error);
            this.renderer.close();
            this.renderer = null;
         }
      }

      if (this.renderer == null) {
         g.m_280509_(0, 0, this.f_96543_, this.f_96544_, -15724276);
      }

      // Audio keeps updating even after the renderer has been dropped by a render failure.
      if (this.audio != null) {
         this.audio.updateMenu(this.config, dt);
      }

      g.m_280024_(0, 0, this.f_96543_, this.f_96544_, -1610612736, -922746880);
      // Logo keeps the texture's 793x315 aspect ratio and stays above the first button row.
      int logoWidth = Math.min(this.f_96543_ - 32, Math.max(210, (int)((double)this.f_96543_ * 0.64)));
      int logoHeight = (int)((double)logoWidth * 315.0 / 793.0);
      int firstRow = this.f_96544_ / 4 + 48;
      logoHeight = Math.min(logoHeight, Math.max(28, firstRow - 24));
      logoWidth = (int)((double)logoHeight * 793.0 / 315.0);
      g.m_280411_(TITLE, (this.f_96543_ - logoWidth) / 2, Math.max(4, firstRow - logoHeight - 24), logoWidth, logoHeight, 0.0F, 0.0F, 793, 315, 793, 315);
      g.m_280137_(this.f_96547_, "EVERYTHING MUST GO", this.f_96543_ / 2, firstRow - 17, 13025450);
      // The superclass render is not called, so the widgets are drawn here; footer text buttons
      // are resized to their text and right-aligned 2 px from the edge, clamped at 0.
      Iterator widgets = this.f_169369_.iterator();

      while(widgets.hasNext()) {
         Renderable widget = (Renderable)widgets.next();
         if (widget instanceof PlainTextButton) {
            PlainTextButton footer = (PlainTextButton)widget;
            footer.m_93674_(this.f_96547_.m_92852_(footer.m_6035_()));
            footer.m_252865_(Math.max(0, this.f_96543_ - footer.m_5711_() - 2));
         }

         widget.m_88315_(g, mouseX, mouseY, partialTick);
      }

      g.m_280056_(this.f_96547_, "FERNLOT / MARDEN", 5, this.f_96544_ - 11, 11184539, false);
   }

   /**
    * True only while a renderer exists, which is not the case after a failed build or render.
    */
   boolean sceneReady() {
      return this.renderer != null;
   }

   /**
    * Each reference is nulled after it is closed, so repeated calls close nothing twice.
    */
   private void releaseScene() {
      if (this.audio != null) {
         this.audio.close();
         this.audio = null;
      }

      if (this.renderer != null) {
         this.renderer.close();
         this.renderer = null;
      }

      this.scene = null;
      this.prepareAttempted = false;
   }

   @Override
   public void m_7861_() {
      this.releaseScene();
      super.m_7861_();
   }
}
