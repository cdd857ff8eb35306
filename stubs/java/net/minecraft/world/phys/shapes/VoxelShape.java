// Stand-in for Minecraft 1.20.1's VoxelShape: a union of boxes in block-local coordinates.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    /** isEmpty */
    public boolean m_83281_() { return boxes.isEmpty(); }
    /** toAabbs */
    public List<AABB> m_83299_() { return boxes; }
}
