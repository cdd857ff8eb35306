// Stand-in for Minecraft 1.20.1's Minecraft: the client game object. It owns the window and GL context,
// resources, textures, font, the current screen, input handling and the main loop (20 ticks a second,
// one render per frame).
//
// How to create one (tests, renderer work, the launcher), on the thread that will do all GL work:
//
//     Minecraft minecraft = Minecraft.create(new File("run"), 854, 480);
//
// This creates the GLFW window with a current GL 3.3 core (forward compatible) context, installs the
// instance for Minecraft.m_91087_(), and sets up m_91098_() (ResourceManager over the classpath:
// assets/<ns>/<path>), m_91097_() (TextureManager: PNGs from assets, magenta/black placeholder when absent),
// m_91268_() (Window), m_91385_() (main RenderTarget, an off-screen framebuffer that is bound for drawing
// while a frame renders and copied to the window at its end), f_91062_ (Font) and f_91069_ (game directory,
// created if absent). Under a headless machine run it with `xvfb-run -a`. minecraft.run() enters the main
// loop; minecraft.close() destroys the window.
//
// In a world (the title screen's "Singleplayer" starts an IntegratedServer and joins it), with no screen
// open: the mouse turns the player, WASD/space move it (LocalPlayer), left click breaks the block or
// punches the player under the crosshair, right click places stone in front, Q tosses one item, T opens
// the chat ('/' with "/" typed), Esc the pause menu; Gui draws the plain world view. Closing the window
// leaves the world first, which stops the server.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.phys.AABB;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.LocalConnection;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL33C;
import org.slf4j.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Minecraft {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static Minecraft instance;

    /** screen */
    public Screen f_91080_;
    /** gameDirectory */
    public final File f_91069_;
    /** font */
    public final Font f_91062_;
    /** options */
    public final Options f_91066_;
    /** mouseHandler */
    public final MouseHandler f_91067_;
    /** level */
    public ClientLevel f_91073_;
    /** player */
    public LocalPlayer f_91074_;

    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final ResourceManager resourceManager;
    private final TextureManager textureManager;
    private final SoundManager soundManager;
    private final MusicManager musicManager;
    private final ToastComponent toasts = new ToastComponent();
    private final Gui gui = new Gui(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Component> chat = new ArrayList<>();
    private ClientPacketListener connection;
    private Overlay overlay;
    private volatile boolean running = true;
    private boolean windowActive = true;
    private boolean pause;
    private float partialTick;

    private Minecraft(File gameDirectory, int width, int height) {
        instance = this;
        this.f_91069_ = gameDirectory;
        try {
            Files.createDirectories(gameDirectory.toPath());
        } catch (IOException error) {
            throw new IllegalStateException("Cannot create the game directory " + gameDirectory, error);
        }
        RenderSystem.initRenderThread();
        window = new Window(width, height, "Minecraft 1.20.1");
        f_91066_ = new Options();
        GLFW.glfwSwapInterval(f_91066_.m_231817_().m_231551_() ? 1 : 0);
        mainRenderTarget = new RenderTarget(window.m_85441_(), window.m_85442_());
        resourceManager = new ClasspathResourceManager(Thread.currentThread().getContextClassLoader());
        textureManager = new TextureManager(resourceManager);
        soundManager = new SoundManager(resourceManager);
        musicManager = new MusicManager(soundManager);
        f_91062_ = new Font();
        f_91067_ = new MouseHandler(this);
        installCallbacks();
    }

    /** Creates the client: window, GL context, resources and textures, installed as the instance. */
    public static Minecraft create(File gameDirectory, int width, int height) {
        return new Minecraft(gameDirectory, width, height);
    }

    /** getInstance */
    public static Minecraft m_91087_() { return instance; }

    /** getWindow */
    public Window m_91268_() { return window; }
    /** getResourceManager */
    public ResourceManager m_91098_() { return resourceManager; }
    /** getTextureManager */
    public TextureManager m_91097_() { return textureManager; }
    /** getSoundManager */
    public SoundManager m_91106_() { return soundManager; }
    /** getMusicManager */
    public MusicManager m_91397_() { return musicManager; }
    /** getMainRenderTarget */
    public RenderTarget m_91385_() { return mainRenderTarget; }
    /** getConnection: null while not connected to a server. */
    public ClientPacketListener m_91403_() { return connection; }
    /** getOverlay: the stand-in never shows a loading overlay. */
    public Overlay m_91265_() { return overlay; }
    /** isPaused */
    public boolean m_91104_() { return pause; }
    /** isWindowActive */
    public boolean m_91302_() { return windowActive; }

    /** Runs a task on the client thread at the start of the next frame (any thread may call it). */
    public void execute(Runnable task) { tasks.add(task); }

    /** What the title screen's "Singleplayer" button runs. */
    public void startSingleplayer() { IntegratedServer.startSingleplayer(this); }

    /** Joins a world: the connection, level and player the server set up for this client. */
    public void setLevel(ClientPacketListener connection, ClientLevel level, LocalPlayer player) {
        this.connection = connection;
        this.f_91073_ = level;
        this.f_91074_ = player;
        toasts.show("Movement", "Use W, A, S and D to move");
        m_91152_(null);
    }

    /** setScreen: posts ScreenEvent.Opening, calls removed on the old screen and init on the new one. */
    public void m_91152_(Screen screen) {
        if (screen == null && f_91073_ == null) screen = new TitleScreen();
        Screen old = f_91080_;
        if (screen != null) {
            ScreenEvent.Opening event = new ScreenEvent.Opening(screen);
            if (MinecraftForge.EVENT_BUS.post(event)) return;
            screen = event.getNewScreen();
        }
        if (old != null && screen != old) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) {
            f_91067_.m_91602_();
            KeyMapping.m_90847_();
            screen.m_6575_(this, window.guiScaledWidth(), window.guiScaledHeight());
        } else {
            soundManager.m_120407_();
            f_91067_.m_91601_();
        }
    }

    /** clearLevel(Screen): leaves the world and shows the screen. */
    public void m_91320_(Screen screen) {
        ClientPacketListener old = connection;
        connection = null;
        f_91073_ = null;
        f_91074_ = null;
        if (old != null) old.disconnect();
        m_91152_(screen);
    }

    /** A chat or system message from the server: posted as ClientChatReceivedEvent, kept unless canceled. */
    public void receiveChat(Component message) {
        ClientChatReceivedEvent event = new ClientChatReceivedEvent(message);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        chat.add(event.getMessage());
        LOGGER.info("[CHAT] {}", event.getMessage().getString());
    }

    public List<Component> chat() { return chat; }

    /** stop: ends the main loop after this frame. */
    public void m_91395_() { running = false; }

    /** getFramerateLimit */
    private int m_91275_() {
        return f_91066_.framerateLimit().m_231551_();
    }

    /** The main loop: ticks at 20 a second, renders and presents a frame, keeps the frame limit. */
    public void run() {
        long lastTime = System.nanoTime();
        double ticks = 0;
        long frameStart = System.nanoTime();
        while (running && !window.shouldClose()) {
            long now = System.nanoTime();
            ticks += (now - lastTime) / 50_000_000.0;
            lastTime = now;
            int due = (int) Math.min(10, ticks);
            ticks -= (int) ticks;
            runTasks();
            for (int i = 0; i < due; i++) tick();
            partialTick = (float) ticks;
            renderFrame();
            int limit = m_91275_();
            if (limit > 0 && limit < 260) {
                long target = frameStart + 1_000_000_000L / limit;
                long wait;
                while ((wait = target - System.nanoTime()) > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException error) {
                        Thread.currentThread().interrupt();
                        running = false;
                        break;
                    }
                }
            }
            frameStart = System.nanoTime();
        }
    }

    /** Runs queued client work: tasks given to execute, then messages from the in-process server. */
    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        LocalConnection.runClientWork();
    }

    /** One client tick: ClientTickEvent START, the screen, music and player input, ClientTickEvent END. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        pause = f_91080_ != null && f_91080_.m_7043_() && f_91073_ != null;
        if (f_91080_ != null) f_91080_.m_86600_();
        if (f_91074_ != null) f_91074_.f_108618_.tick(f_91066_.keyShift.isDown(), 0.3F, f_91066_);
        if (connection != null) connection.tick();
        if (f_91074_ != null) f_91074_.m_8119_();
        soundManager.tick(pause);
        musicManager.m_120183_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Renders the current screen (and toasts) into the main target, copies it to the window and swaps. */
    public void renderFrame() {
        window.refreshSize();
        if (mainRenderTarget.width != window.m_85441_() || mainRenderTarget.height != window.m_85442_()) resized();
        mainRenderTarget.bindWrite(true);
        GL33C.glDepthMask(true);
        GL33C.glClearColor(0f, 0f, 0f, 1f);
        GL33C.glClearDepth(1.0);
        GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT | GL33C.GL_DEPTH_BUFFER_BIT | GL33C.GL_STENCIL_BUFFER_BIT);
        GuiGraphics graphics = new GuiGraphics(this);
        double[] turn = f_91067_.takeTurn();
        if (f_91074_ != null && f_91080_ == null) f_91074_.m_19884_(turn[0], turn[1]);
        if (f_91073_ != null && (f_91080_ == null || f_91080_ instanceof ChatScreen || f_91080_ instanceof PauseScreen)) gui.m_280421_(graphics, partialTick);
        if (f_91080_ != null) {
            f_91080_.m_88315_(graphics, (int) f_91067_.guiX(), (int) f_91067_.guiY(), partialTick);
        }
        toasts.m_94920_(graphics);
        mainRenderTarget.blitToScreen(window.m_85441_(), window.m_85442_());
        window.swapBuffers();
        GLFW.glfwPollEvents();
    }

    private void resized() {
        mainRenderTarget.resize(window.m_85441_(), window.m_85442_());
        if (f_91080_ != null) f_91080_.m_6575_(this, window.guiScaledWidth(), window.guiScaledHeight());
    }

    private void installCallbacks() {
        long handle = window.m_85439_();
        GLFW.glfwSetKeyCallback(handle, (w, key, scanCode, action, modifiers) -> keyPress(key, scanCode, action, modifiers));
        GLFW.glfwSetCharCallback(handle, (w, codePoint) -> {
            if (f_91080_ == null) return;
            if (Character.isBmpCodePoint(codePoint)) f_91080_.m_5534_((char) codePoint, 0);
            else for (char c : Character.toChars(codePoint)) f_91080_.m_5534_(c, 0);
        });
        GLFW.glfwSetMouseButtonCallback(handle, (w, button, action, modifiers) -> mouseButton(button, action));
        GLFW.glfwSetCursorPosCallback(handle, (w, x, y) -> f_91067_.onMove(x, y));
        GLFW.glfwSetScrollCallback(handle, (w, dx, dy) -> {
            if (f_91080_ != null && dy != 0) f_91080_.m_6050_(f_91067_.guiX(), f_91067_.guiY(), dy);
        });
        GLFW.glfwSetWindowFocusCallback(handle, (w, focused) -> windowActive = focused);
        GLFW.glfwSetFramebufferSizeCallback(handle, (w, width, height) -> {
            window.refreshSize();
            if (width > 0 && height > 0) resized();
        });
    }

    private void keyPress(int key, int scanCode, int action, int modifiers) {
        if (f_91080_ != null) {
            if (action != GLFW.GLFW_RELEASE) f_91080_.m_7933_(key, scanCode, modifiers);
            else KeyMapping.set(key, false);
            return;
        }
        KeyMapping.set(key, action != GLFW.GLFW_RELEASE);
        if (action == GLFW.GLFW_PRESS && f_91073_ != null) {
            if (key == GLFW.GLFW_KEY_ESCAPE) m_91152_(new PauseScreen(true));
            else if (key == GLFW.GLFW_KEY_T || key == GLFW.GLFW_KEY_SLASH) m_91152_(new ChatScreen(key == GLFW.GLFW_KEY_SLASH ? "/" : ""));
            else if (key == GLFW.GLFW_KEY_Q && connection != null) connection.drop();
        }
    }

    private void mouseButton(int button, int action) {
        if (f_91080_ != null) {
            if (action == GLFW.GLFW_PRESS) f_91080_.m_6375_(f_91067_.guiX(), f_91067_.guiY(), button);
            else if (action == GLFW.GLFW_RELEASE) f_91080_.m_6348_(f_91067_.guiX(), f_91067_.guiY(), button);
            return;
        }
        if (action == GLFW.GLFW_PRESS && !f_91067_.isMouseGrabbed()) f_91067_.m_91601_();
        else if (action == GLFW.GLFW_PRESS && f_91074_ != null && connection != null) {
            LocalPlayer.Target target = f_91074_.pick();
            if (target != null && button == GLFW.GLFW_MOUSE_BUTTON_LEFT && target.entity() != null) connection.attack(target.entity().m_20148_());
            else if (target != null && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) connection.startDestroyBlock(target.block());
            else if (target != null && target.front() != null && button == GLFW.GLFW_MOUSE_BUTTON_RIGHT && !f_91074_.m_20191_().m_82381_(new AABB(target.front()))) connection.useItemOn(target.front());
        }
    }

    /** Frees textures and the main target and destroys the window. */
    public void close() {
        if (f_91073_ != null) f_91073_.m_7462_();
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = null;
        soundManager.close();
        textureManager.close();
        mainRenderTarget.destroyBuffers();
        window.close();
        if (instance == this) instance = null;
    }
}
