// Stand-in for Minecraft 1.20.1's GuiGraphics: draws fills, gradients, text and textured rectangles in
// GUI-scaled coordinates (origin top left). Each draw sets the GL state it needs (program, vertex array,
// texture unit 0, blend on, depth and cull off, the main framebuffer and viewport), so raw GL rendering
// done by the mod between GUI draws cannot disturb it; afterwards the program and vertex array are unbound.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryUtil;

import java.nio.FloatBuffer;

/**
 * Every draw goes to OpenGL at once with the stub's own shader, so flush does nothing here, unlike
 * Minecraft's GuiGraphics, which collects draws in a buffer source that flush ends.
 */
public class GuiGraphics {
    private static final String VERTEX = """
            #version 330 core
            layout(location = 0) in vec2 aPos;
            layout(location = 1) in vec2 aUv;
            layout(location = 2) in vec4 aColor;
            uniform vec2 uScreen;
            out vec2 vUv;
            out vec4 vColor;
            void main() {
                gl_Position = vec4(aPos.x / uScreen.x * 2.0 - 1.0, 1.0 - aPos.y / uScreen.y * 2.0, 0.0, 1.0);
                vUv = aUv;
                vColor = aColor;
            }
            """;
    private static final String FRAGMENT = """
            #version 330 core
            in vec2 vUv;
            in vec4 vColor;
            uniform sampler2D uTexture;
            uniform vec4 uTint;
            out vec4 fragColor;
            void main() {
                vec4 color = texture(uTexture, vUv) * vColor * uTint;
                if (color.a == 0.0) discard;
                fragColor = color;
            }
            """;
    private static int program, vao, vbo, white, screenLocation, tintLocation;
    private static FloatBuffer buffer;

    private final Minecraft minecraft;
    /**
     * The tint belongs to this GuiGraphics object and only affects draws made through it, unlike
     * Minecraft's setColor, which sets the global shader colour through RenderSystem for every
     * later draw.
     */
    private final float[] tint = {1f, 1f, 1f, 1f};

    public GuiGraphics(Minecraft minecraft) { this.minecraft = minecraft; }

    public int guiWidth() { return minecraft.m_91268_().guiScaledWidth(); }
    public int guiHeight() { return minecraft.m_91268_().guiScaledHeight(); }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        m_280024_(x1, y1, x2, y2, argb, argb);
    }

    /** fillGradient: from at the top, to at the bottom. */
    public void m_280024_(int x1, int y1, int x2, int y2, int from, int to) {
        if (x1 > x2) { int t = x1; x1 = x2; x2 = t; }
        if (y1 > y2) { int t = y1; y1 = y2; y2 = t; }
        Quads quads = new Quads();
        quads.quad(x1, y1, x2, y2, 0f, 0f, 1f, 1f, from, to);
        draw(quads, whiteTexture());
    }

    /** drawString; returns the x after the text (plus one with a shadow). */
    public int m_280056_(Font font, String text, int x, int y, int argb, boolean shadow) {
        if (text == null) return 0;
        argb = adjust(argb);
        Quads quads = new Quads();
        if (shadow) font.emit(quads, text, x + 1, y + 1, (argb & 0xFCFCFC) >> 2 | argb & 0xFF000000);
        float end = font.emit(quads, text, x, y, argb);
        draw(quads, font.textureId());
        return (int) end + (shadow ? 1 : 0);
    }

    /** drawCenteredString, with a shadow. */
    public void m_280137_(Font font, String text, int centerX, int y, int argb) {
        m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, argb, true);
    }

    /** drawWordWrap: lines of at most width, 9 units apart, no shadow. */
    public void m_280554_(Font font, FormattedText text, int x, int y, int width, int argb) {
        for (String line : font.split(text.getString(), width)) {
            m_280056_(font, line, x, y, argb, false);
            y += font.lineHeight;
        }
    }

    /** blit: the region (u, v, regionWidth, regionHeight) of a textureWidth x textureHeight texture into (x, y, w, h). */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        int id = minecraft.m_91097_().m_118506_(texture).m_117963_();
        Quads quads = new Quads();
        quads.quad(x, y, x + width, y + height, u / textureWidth, v / textureHeight,
                (u + regionWidth) / textureWidth, (v + regionHeight) / textureHeight, -1, -1);
        draw(quads, id);
    }

    /** setColor: multiplies everything drawn afterwards. */
    public void m_280246_(float r, float g, float b, float a) {
        tint[0] = r; tint[1] = g; tint[2] = b; tint[3] = a;
    }

    /** flush: every draw is already submitted when it is made. */
    public void m_280262_() {}

    private static int adjust(int argb) { return (argb & 0xFC000000) == 0 ? argb | 0xFF000000 : argb; }

    /** Vertex stream of quads: x, y, u, v, r, g, b, a per vertex, two triangles per quad. */
    static final class Quads {
        float[] data = new float[48 * 4];
        int size;

        void quad(float x1, float y1, float x2, float y2, float u1, float v1, float u2, float v2, int top, int bottom) {
            vertex(x1, y1, u1, v1, top); vertex(x1, y2, u1, v2, bottom); vertex(x2, y2, u2, v2, bottom);
            vertex(x1, y1, u1, v1, top); vertex(x2, y2, u2, v2, bottom); vertex(x2, y1, u2, v1, top);
        }

        private void vertex(float x, float y, float u, float v, int argb) {
            if (size + 8 > data.length) data = java.util.Arrays.copyOf(data, data.length * 2);
            data[size++] = x; data[size++] = y; data[size++] = u; data[size++] = v;
            data[size++] = (argb >> 16 & 255) / 255f; data[size++] = (argb >> 8 & 255) / 255f;
            data[size++] = (argb & 255) / 255f; data[size++] = (argb >>> 24) / 255f;
        }
    }

    private void draw(Quads quads, int textureId) {
        if (quads.size == 0) return;
        RenderSystem.assertOnRenderThread();
        setup();
        var window = minecraft.m_91268_();
        minecraft.m_91385_().bindWrite(true);
        GL33C.glUseProgram(program);
        GL33C.glUniform2f(screenLocation, window.m_85441_() / (float) window.guiScale(), window.m_85442_() / (float) window.guiScale());
        GL33C.glUniform4f(tintLocation, tint[0], tint[1], tint[2], tint[3]);
        GL33C.glBindVertexArray(vao);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
        if (buffer.capacity() < quads.size) { MemoryUtil.memFree(buffer); buffer = MemoryUtil.memAllocFloat(quads.size * 2); }
        buffer.clear(); buffer.put(quads.data, 0, quads.size).flip();
        GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, buffer, GL33C.GL_STREAM_DRAW);
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, textureId);
        GL33C.glDisable(GL33C.GL_DEPTH_TEST);
        GL33C.glDisable(GL33C.GL_CULL_FACE);
        GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
        GL33C.glDisable(GL33C.GL_STENCIL_TEST);
        GL33C.glColorMask(true, true, true, true);
        GL33C.glPolygonMode(GL33C.GL_FRONT_AND_BACK, GL33C.GL_FILL);
        // Blending is switched on for every draw, blits included, while Minecraft's blit leaves
        // blending to the caller, so a texture with transparent pixels blends here even where the
        // real game would not.
        GL33C.glEnable(GL33C.GL_BLEND);
        GL33C.glBlendEquation(GL33C.GL_FUNC_ADD);
        GL33C.glBlendFuncSeparate(GL33C.GL_SRC_ALPHA, GL33C.GL_ONE_MINUS_SRC_ALPHA, GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA);
        GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, quads.size / 8);
        GL33C.glBindVertexArray(0);
        GL33C.glUseProgram(0);
    }

    private static void setup() {
        if (program != 0) return;
        program = GL33C.glCreateProgram();
        int vs = shader(GL33C.GL_VERTEX_SHADER, VERTEX), fs = shader(GL33C.GL_FRAGMENT_SHADER, FRAGMENT);
        GL33C.glAttachShader(program, vs); GL33C.glAttachShader(program, fs);
        GL33C.glLinkProgram(program);
        if (GL33C.glGetProgrami(program, GL33C.GL_LINK_STATUS) == 0) throw new IllegalStateException("GUI program: " + GL33C.glGetProgramInfoLog(program));
        GL33C.glDeleteShader(vs); GL33C.glDeleteShader(fs);
        screenLocation = GL33C.glGetUniformLocation(program, "uScreen");
        tintLocation = GL33C.glGetUniformLocation(program, "uTint");
        GL33C.glUseProgram(program);
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "uTexture"), 0);
        GL33C.glUseProgram(0);
        vao = GL33C.glGenVertexArrays(); vbo = GL33C.glGenBuffers();
        GL33C.glBindVertexArray(vao);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
        GL33C.glVertexAttribPointer(0, 2, GL33C.GL_FLOAT, false, 32, 0);
        GL33C.glVertexAttribPointer(1, 2, GL33C.GL_FLOAT, false, 32, 8);
        GL33C.glVertexAttribPointer(2, 4, GL33C.GL_FLOAT, false, 32, 16);
        GL33C.glEnableVertexAttribArray(0); GL33C.glEnableVertexAttribArray(1); GL33C.glEnableVertexAttribArray(2);
        GL33C.glBindVertexArray(0);
        buffer = MemoryUtil.memAllocFloat(48 * 64);
        white = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, white);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, 1, 1, 0, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, new int[] {-1});
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
    }

    private static int whiteTexture() { setup(); return white; }

    private static int shader(int type, String source) {
        int id = GL33C.glCreateShader(type);
        GL33C.glShaderSource(id, source);
        GL33C.glCompileShader(id);
        if (GL33C.glGetShaderi(id, GL33C.GL_COMPILE_STATUS) == 0) throw new IllegalStateException("GUI shader: " + GL33C.glGetShaderInfoLog(id));
        return id;
    }
}
