/*
 * Engine settings kept as public fields that Gson maps to and from config/backrooms-engine.json.
 * load starts from defaults, takes the file's values when it parses, then clamps the range-checked
 * fields. save writes through a temporary file. detect picks a quality tier from the hardware and
 * saves it, and scale, distance and lightCount map that tier to per-tier values.
 */
package com.evtenia.backrooms.client;

import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;

public final class EngineConfig {
    /**
     * These defaults apply when the file or a JSON key is missing. quality indexes NAMES and the
     * tier arrays, so it must be 0 to 4.
     */
    public int quality=2, fpsLimit=0; public boolean detected, showFps=false, showHud=false, vsync, grain=true, bob=true, adaptive=true, shadows=true, diagnostics=true; public float fov=78f, sensitivity=.13f, brightness=1f, volume=.7f; public String hardware="";
    /**
     * One label per quality tier, indexed by quality.
     */
    public static final String[] NAMES={"Very low","Low","Medium","High","Ultra"};
    /**
     * Gson returns null for an empty file, hence the null fallback. quality 7 becomes 4, and an
     * fpsLimit of 75 becomes 0.
     */
    public static EngineConfig load(){ EngineConfig c=new EngineConfig(); try{ if(Files.exists(path())) c=new GsonBuilder().create().fromJson(Files.readString(path()),EngineConfig.class); }catch(Exception e){ System.err.println("[Backrooms] Cannot load settings: "+e); } if(c==null) c=new EngineConfig(); c.quality=Math.max(0,Math.min(4,c.quality)); c.fov=clamp(c.fov,55,105); c.sensitivity=clamp(c.sensitivity,.03f,.4f); c.volume=clamp(c.volume,0,1); c.brightness=clamp(c.brightness,.5f,1.8f); if(c.fpsLimit!=0&&c.fpsLimit!=30&&c.fpsLimit!=60&&c.fpsLimit!=120&&c.fpsLimit!=144) c.fpsLimit=0; return c; }
    /**
     * A non-finite value maps to the lower bound: clamp(NaN,55,105) gives 55, while 200 gives 105.
     */
    private static float clamp(float n, float a, float b){ return Float.isFinite(n)?Math.max(a,Math.min(b,n)):a; }
    private static Path path(){ return Minecraft.m_91087_().f_91069_.toPath().resolve("config/backrooms-engine.json"); }
    /**
     * Moving a finished temp file over the target means a failed write leaves the previous file
     * intact. Errors are printed, not thrown.
     */
    public void save(){ try{ Files.createDirectories(path().getParent()); Path tmp=path().resolveSibling("backrooms-engine.json.tmp"); Files.writeString(tmp,new GsonBuilder().setPrettyPrinting().create().toJson(this)); Files.move(tmp,path(),StandardCopyOption.REPLACE_EXISTING); }catch(Exception e){ System.err.println("[Backrooms] Cannot save settings: "+e); } }
    // Picks a quality tier from the GPU name, the max heap size and the core count
    public void detect(){ hardware=GL11.glGetString(GL11.GL_RENDERER); String gpu=hardware.toLowerCase(Locale.ROOT); long heap=Runtime.getRuntime().maxMemory()/(1024*1024); quality=2; if(gpu.contains("intel")||gpu.contains("vega")||gpu.contains("integrated")) quality=1; if(gpu.contains("rtx")||gpu.contains("rx 6")||gpu.contains("rx 7")) quality=3; if(gpu.contains("4090")||gpu.contains("4080")||gpu.contains("5090")) quality=4; if(heap<1800||Runtime.getRuntime().availableProcessors()<=2||gpu.contains("llvmpipe")) quality=0; detected=true; save(); }
    /**
     * Tier 0 renders at half scale and tier 4 at 1.15. A quality outside 0 to 4 throws here, and
     * load clamps it but direct field writes do not.
     */
    public float scale(){ return new float[]{.5f,.65f,.8f,1f,1.15f}[quality]; }
    /**
     * For example, Medium (2) gives 50 and Very low (0) gives 24.
     */
    public int distance(){ return new int[]{24,36,50,72,100}[quality]; }
    /**
     * Ranges from 4 at Very low to 24 at Ultra.
     */
    public int lightCount(){ return new int[]{4,6,10,16,24}[quality]; }
}
