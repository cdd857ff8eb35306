/*
 * Client-only Forge event handlers. Chat messages are passed to an EngineScreen when f_91080_
 * holds one, and any opening TitleScreen is swapped for a BackroomsTitleScreen. When the
 * backrooms.playtest property is set, each end-phase client tick counts ticks while a TitleScreen
 * is held, then writes one marker file under a backrooms folder resolved from f_91069_. The two
 * static fields carry that count and a done flag across ticks.
 */
package com.evtenia.backrooms.client;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="backrooms", value=Dist.CLIENT)
public final class ClientEvents {
    /**
     * Set before the write is tried, so the playtest branch runs at most once per run, even when
     * writing fails.
     */
    private static boolean playtestStarted;
    /**
     * Never reset, so the 20 ticks need not be consecutive if another screen appears in between.
     */
    private static int playtestTicks;
    @SubscribeEvent public static void commandFeedback(ClientChatReceivedEvent event){ if(Minecraft.m_91087_().f_91080_ instanceof EngineScreen screen) screen.commandMessage(event.getMessage()); }
    /**
     * The second check leaves a BackroomsTitleScreen that is already opening in place instead of
     * replacing it again.
     */
    @SubscribeEvent public static void mainMenu(ScreenEvent.Opening event){ if(event.getNewScreen() instanceof TitleScreen && !(event.getNewScreen() instanceof BackroomsTitleScreen)) event.setNewScreen(new BackroomsTitleScreen()); }

    // Playtest mode: once the title screen has been shown for 20 ticks, write a ready marker file
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e){ if(e.phase!=TickEvent.Phase.END) return; Minecraft m=Minecraft.m_91087_();
        // Boolean.getBoolean reads a JVM system property, so -Dbackrooms.playtest=true enables
        // this branch.
        if(Boolean.getBoolean("backrooms.playtest") && !playtestStarted && m.m_91265_()==null && m.f_91080_!=null){
            // This screen is skipped by opening a plain TitleScreen, and the tick returns without
            // counting.
            if(m.f_91080_.getClass().getSimpleName().equals("AccessibilityOnboardingScreen")) { m.m_91152_(new TitleScreen()); return; }
            // Because of the pre-increment, the 20th qualifying tick writes the file, about one
            // second at 20 ticks per second. The build line reads "unknown" when
            // backrooms.buildhash is unset, and any I/O error is only printed.
            if(m.f_91080_ instanceof TitleScreen && ++playtestTicks>=20){ playtestStarted=true; try{ Path d=m.f_91069_.toPath().resolve("backrooms"); Files.createDirectories(d); Files.writeString(d.resolve("playtest-ready.txt"),"Minecraft title ready. Create or join a world to play; Backrooms entry uses player-placed blocks after eligibility. Diagnostics active inside; no automatic exit.\nBuild: "+System.getProperty("backrooms.buildhash","unknown")); }catch(Exception error){ System.err.println("[Backrooms playtest] "+error); } } }
    }
}
