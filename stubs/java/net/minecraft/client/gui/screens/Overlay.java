// Stand-in for Minecraft 1.20.1's Overlay: a layer drawn over everything (loading overlay). The stand-in
// never shows one, so Minecraft.getOverlay is always null.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
}
