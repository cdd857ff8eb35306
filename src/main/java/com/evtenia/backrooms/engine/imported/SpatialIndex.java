/*
 * Builds a static bounding-box tree over six-value boxes (three minimums, then three maximums) and
 * returns the indices of boxes that overlap a query box. The constructor copies and validates the
 * input. build splits the ids recursively into leaves of at most eight, and query descends only
 * into subtrees whose box overlaps.
 */
package com.evtenia.backrooms.engine.imported;

import java.util.Arrays;
import java.util.Comparator;

/** Immutable balanced AABB tree over axis-aligned bounds. */
public final class SpatialIndex {
    private static final int LEAF_SIZE = 8;
    private final double[][] bounds;
    private final Node root;

    /**
     * An inner node has two children and null ids; a leaf has ids and null children. Each id sits
     * in exactly one leaf.
     */
    private record Node(double[] box, Node left, Node right, int[] ids) {}

    public SpatialIndex(double[][] source) {
        // Boxes are cloned, so later changes to the caller's arrays do not alter the tree.
        bounds = new double[source.length][6];
        Integer[] ids = new Integer[source.length];
        for (int i = 0; i < source.length; i++) {
            if (source[i].length != 6) throw new IllegalArgumentException("Expected six bounds");
            bounds[i] = source[i].clone(); ids[i] = i;
            for (int d = 0; d < 3; d++) if (!Double.isFinite(bounds[i][d]) ||
                !Double.isFinite(bounds[i][d + 3]) || bounds[i][d] > bounds[i][d + 3])
                throw new IllegalArgumentException("Invalid spatial bounds");
        }
        // Empty input gives a null root, for which bounds() returns six zeros and query returns 0.
        root = ids.length == 0 ? null : build(ids, 0, ids.length);
    }

    private Node build(Integer[] ids, int first, int end) {
        double[] box = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (int i = first; i < end; i++) for (int d = 0; d < 3; d++) {
            box[d] = Math.min(box[d], bounds[ids[i]][d]);
            box[d + 3] = Math.max(box[d + 3], bounds[ids[i]][d + 3]);
        }
        if (end - first <= LEAF_SIZE) {
            int[] result = new int[end - first];
            for (int i = first; i < end; i++) result[i - first] = ids[i];
            return new Node(box, null, null, result);
        }
        // Splits on the longest side of this node's box, orders ids by min plus max on that axis
        // (same order as the box centre) and halves at the median. For 20 ids, mid is 10, and each
        // half of 10 then splits into leaves of 5.
        int axis = 0;
        for (int d = 1; d < 3; d++) if (box[d + 3] - box[d] > box[axis + 3] - box[axis]) axis = d;
        final int split = axis;
        Arrays.sort(ids, first, end, Comparator.comparingDouble(id -> bounds[id][split] + bounds[id][split + 3]));
        int mid = (first + end) >>> 1;
        return new Node(box, build(ids, first, mid), build(ids, mid, end), null);
    }

    public int size() { return bounds.length; }
    public double[] bounds() { return root == null ? new double[6] : root.box.clone(); }

    public int query(double x0, double y0, double z0, double x1, double y1, double z1, int[] output) {
        // Each id appears once in the tree, so a query never needs more than size() output slots.
        if (output.length < bounds.length) throw new IllegalArgumentException("Query output too small");
        if (!Double.isFinite(x0) || !Double.isFinite(y0) || !Double.isFinite(z0) ||
            !Double.isFinite(x1) || !Double.isFinite(y1) || !Double.isFinite(z1) ||
            x0 > x1 || y0 > y1 || z0 > z1) throw new IllegalArgumentException("Invalid query bounds");
        return query(root, x0, y0, z0, x1, y1, z1, output, 0);
    }

    private int query(Node node, double x0, double y0, double z0, double x1, double y1,
                      double z1, int[] output, int count) {
        // Boxes that only touch count as overlapping, since the tests use >= and <=.
        if (node == null || !overlaps(node.box, x0, y0, z0, x1, y1, z1)) return count;
        if (node.ids != null) {
            for (int id : node.ids) if (overlaps(bounds[id], x0, y0, z0, x1, y1, z1))
                output[count++] = id;
        } else {
            count = query(node.left, x0, y0, z0, x1, y1, z1, output, count);
            count = query(node.right, x0, y0, z0, x1, y1, z1, output, count);
        }
        return count;
    }

    private static boolean overlaps(double[] b, double x0, double y0, double z0,
                                    double x1, double y1, double z1) {
        return b[3] >= x0 && b[0] <= x1 && b[4] >= y0 && b[1] <= y1 && b[5] >= z0 && b[2] <= z1;
    }
}
