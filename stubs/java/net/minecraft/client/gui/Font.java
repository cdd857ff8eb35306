// Stand-in for Minecraft 1.20.1's Font: a bitmap font that measures and draws text. The glyphs are the
// platform's sans-serif face, rasterised once into an atlas texture at start (no font files needed).
// Metrics follow the game's: 9 units per line, glyphs 8 units tall from the top of the line, integer advances.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import net.minecraft.network.chat.FormattedText;
import org.lwjgl.opengl.GL33C;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class Font {
    /** Oversampling of the atlas: glyphs are rasterised at this many pixels per GUI unit. */
    static final int OVERSAMPLE = 4;
    /** A glyph cell is 12x12 GUI units; the text line's top sits 2 units below the cell's top. */
    static final int CELL = 12, CELL_TOP = 2, CELL_LEFT = 2, COLUMNS = 16;
    private static final String EXTRA = "\u2014\u2013\u2026\u2022\u2248\u03c0\u2190\u2191\u2192\u2193\u2713\u2715\u25b6\u25c0\u2019\u2018\u201c\u201d\u2122";
    public final int lineHeight = 9;
    private final char[] chars;
    private final int[] advance = new int[65536];
    private final int[] slot = new int[65536];
    private final int textureId;
    private final int atlasSize;

    public Font() {
        StringBuilder set = new StringBuilder();
        for (char c = 32; c < 127; c++) set.append(c);
        for (char c = 160; c < 256; c++) set.append(c);
        set.append(EXTRA);
        chars = set.toString().toCharArray();
        java.util.Arrays.fill(slot, -1);
        int cellPx = CELL * OVERSAMPLE;
        int rows = (chars.length + COLUMNS - 1) / COLUMNS;
        atlasSize = Math.max(COLUMNS, rows) * cellPx;
        BufferedImage atlas = new BufferedImage(atlasSize, atlasSize, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = atlas.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9 * OVERSAMPLE));
        g.setColor(Color.WHITE);
        var metrics = g.getFontMetrics();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            slot[c] = i;
            advance[c] = Math.max(1, Math.round(metrics.charWidth(c) / (float) OVERSAMPLE));
            int cx = i % COLUMNS * cellPx, cy = i / COLUMNS * cellPx;
            // Baseline 7 units below the line's top, as the game's glyphs sit.
            g.drawString(String.valueOf(c), cx + CELL_LEFT * OVERSAMPLE, cy + (CELL_TOP + 7) * OVERSAMPLE);
        }
        g.dispose();
        advance[' '] = 4;
        try (NativeImage image = new NativeImage(atlasSize, atlasSize)) {
            for (int y = 0; y < atlasSize; y++) for (int x = 0; x < atlasSize; x++) {
                int alpha = atlas.getRGB(x, y) >>> 24;
                image.setPixelRGBA(x, y, alpha << 24 | 0xFFFFFF);
            }
            textureId = TextureUtil.generateTextureId();
            image.upload(textureId);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAX_LEVEL, 1000);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAX_LOD, 1000);
            GL33C.glGenerateMipmap(GL33C.GL_TEXTURE_2D);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR_MIPMAP_LINEAR);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
        }
    }

    private int glyph(char c) { return slot[c] >= 0 ? c : '?'; }

    /** width(String): advance of the whole string in GUI units. */
    public int m_92895_(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) width += advance[glyph(text.charAt(i))];
        return width;
    }

    /** width(FormattedText). */
    public int m_92852_(FormattedText text) { return m_92895_(text.getString()); }

    /** plainSubstrByWidth: the longest prefix no wider than maxWidth. */
    public String m_92834_(String text, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += advance[glyph(text.charAt(i))];
            if (width > maxWidth) return text.substring(0, i);
        }
        return text;
    }

    /** Breaks text into lines no wider than maxWidth, at spaces where possible and at newlines always. */
    public List<String> split(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (m_92895_(rest) > maxWidth) {
                String fit = m_92834_(rest, maxWidth);
                int cut = fit.lastIndexOf(' ');
                if (cut <= 0) cut = Math.max(1, fit.length());
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(rest);
        }
        return lines;
    }

    int textureId() { return textureId; }

    /** Appends the glyph quads of text at (x, y) to the vertex stream; returns the end x. */
    float emit(GuiGraphics.Quads quads, String text, float x, float y, int argb) {
        float cellUv = CELL * OVERSAMPLE / (float) atlasSize;
        for (int i = 0; i < text.length(); i++) {
            char c = (char) glyph(text.charAt(i));
            if (c != ' ') {
                int index = slot[c];
                float u = index % COLUMNS * cellUv, v = index / COLUMNS * cellUv;
                float left = x - CELL_LEFT, top = y - CELL_TOP;
                quads.quad(left, top, left + CELL, top + CELL, u, v, u + cellUv, v + cellUv, argb, argb);
            }
            x += advance[c];
        }
        return x;
    }
}
