/*
 * Keeps only the positions from interleaved 8-float vertex streams and packs them as 9 floats per
 * triangle. It then builds a bounding-box tree over an index array, which it reorders in place so
 * that each node owns a contiguous range. Segment queries walk the tree with a slab test per box
 * and check leaf triangles with a Möller–Trumbore intersection, both measured along the segment
 * parameter in [0, 1].
 */
package com.evtenia.backrooms.render;

import java.util.List;

/** Immutable CPU occlusion mesh built from interleaved vertex streams. */
public final class StaticTriangleOcclusion {
	/**
	 * Nodes with at most this many triangles become leaves; 9 triangles split at (0+9)>>>1 = 4
	 * into ranges of 4 and 5.
	 */
	private static final int LEAF_SIZE = 8;

	/**
	 * Three x,y,z corners per triangle, so triangle i starts at index i*9.
	 */
	private final float[] triangles;
	/**
	 * Permutation of triangle indices that build reorders, so each node's triangles sit in
	 * order[begin, end).
	 */
	private final int[] order;
	private final Node root;

	public StaticTriangleOcclusion(List<float[]> streams) {
		int count = 0;
		for (float[] stream : streams) {
			// Each vertex is 8 floats and each triangle has 3 vertices, so a stream of 48 floats
			// holds 2 triangles.
			if (stream.length % 24 != 0) throw new IllegalArgumentException("Incomplete triangle stream");
			count += stream.length / 24;
		}
		// The limit is checked before allocating, which keeps count*9 far from int overflow.
		if (count > 150_000) throw new IllegalArgumentException("Static occlusion mesh too large");

		triangles = new float[count * 9];
		order = new int[count];
		int offset = 0;
		for (float[] stream : streams) {
			// Steps one vertex at a time and copies only its first three floats, the position.
			for (int i = 0; i < stream.length; i += 8) {
				for (int axis = 0; axis < 3; axis++) {
					float value = stream[i + axis];
					if (!Float.isFinite(value)) throw new IllegalArgumentException("Nonfinite occlusion triangle");
					triangles[offset++] = value;
				}
			}
		}
		for (int i = 0; i < count; i++) order[i] = i;
		// An empty mesh has no root, so the public blocked always returns false.
		root = count == 0 ? null : build(0, count);
	}

	public int triangleCount() { return order.length; }

	private double centre(int triangle, int axis) {
		int base = triangle * 9 + axis;
		// The mean of the three corners on one axis serves as the split key.
		return (triangles[base] + triangles[base + 3] + triangles[base + 6]) / 3.0;
	}

	private Node build(int begin, int end) {
		Node node = new Node();
		node.begin = begin;
		node.end = end;
		// Grows the box from the infinite starting values in Node over every corner in the range.
		for (int i = begin; i < end; i++) for (int p = order[i] * 9; p < order[i] * 9 + 9; p += 3) {
			node.x0 = Math.min(node.x0, triangles[p]);
			node.x1 = Math.max(node.x1, triangles[p]);
			node.y0 = Math.min(node.y0, triangles[p + 1]);
			node.y1 = Math.max(node.y1, triangles[p + 1]);
			node.z0 = Math.min(node.z0, triangles[p + 2]);
			node.z1 = Math.max(node.z1, triangles[p + 2]);
		}
		if (end - begin <= LEAF_SIZE) return node;

		double x = node.x1 - node.x0, y = node.y1 - node.y0, z = node.z1 - node.z0;
		// Splits along the longest box extent; ties favour x, then y.
		int axis = x >= y && x >= z ? 0 : y >= z ? 1 : 2;
		int middle = (begin + end) >>> 1, left = begin, right = end - 1;
		// Quickselect with Hoare partitioning narrows [left, right] around middle until no centre
		// before middle exceeds one at or after it, so the two halves are balanced by count.
		while (left < right) {
			double pivot = centre(order[(left + right) >>> 1], axis);
			int a = left, c = right;
			while (a <= c) {
				while (centre(order[a], axis) < pivot) a++;
				while (centre(order[c], axis) > pivot) c--;
				if (a <= c) { int saved = order[a]; order[a++] = order[c]; order[c--] = saved; }
			}
			// Keeps whichever side still contains middle; if middle falls between c and a, it is
			// already in place.
			if (middle <= c) right = c;
			else if (middle >= a) left = a;
			else break;
		}

		node.left = build(begin, middle);
		node.right = build(middle, end);
		return node;
	}

	/** Tests the segment from a to b; hits at its very ends are ignored. */
	public boolean blocked(double ax, double ay, double az, double bx, double by, double bz) {
		// The direction is passed unnormalised, so hit parameters are fractions of the segment: 0
		// at a, 1 at b.
		return root != null && blocked(root, ax, ay, az, bx - ax, by - ay, bz - az);
	}

	private boolean blocked(Node node, double ax, double ay, double az, double dx, double dy, double dz) {
		// Clips the interval [0, 1] against the box one axis at a time.
		double enter = 0, exit = 1;
		for (int axis = 0; axis < 3; axis++) {
			double origin = axis == 0 ? ax : axis == 1 ? ay : az;
			double delta = axis == 0 ? dx : axis == 1 ? dy : dz;
			double min = axis == 0 ? node.x0 : axis == 1 ? node.y0 : node.z0;
			double max = axis == 0 ? node.x1 : axis == 1 ? node.y1 : node.z1;
			// A near-zero direction on an axis cannot cross that slab, so the origin must already
			// lie within it.
			if (Math.abs(delta) < 1e-12) {
				if (origin < min || origin > max) return false;
			} else {
				double a = (min - origin) / delta, b = (max - origin) / delta;
				enter = Math.max(enter, Math.min(a, b));
				exit = Math.min(exit, Math.max(a, b));
				if (enter > exit) return false;
			}
		}
		// Boxes touched only within 1e-5 of either end are skipped, matching the endpoint
		// tolerance of the triangle test.
		if (exit <= 1e-5 || enter >= 1.0 - 1e-5) return false;
		// Inner nodes always have both children, so only the left child needs checking.
		if (node.left != null) {
			return blocked(node.left, ax, ay, az, dx, dy, dz) || blocked(node.right, ax, ay, az, dx, dy, dz);
		}
		for (int i = node.begin; i < node.end; i++) if (triangle(order[i] * 9, ax, ay, az, dx, dy, dz)) return true;
		return false;
	}

	private boolean triangle(int a, double ax, double ay, double az, double dx, double dy, double dz) {
		double e1x = triangles[a + 3] - triangles[a], e1y = triangles[a + 4] - triangles[a + 1],
				e1z = triangles[a + 5] - triangles[a + 2];
		double e2x = triangles[a + 6] - triangles[a], e2y = triangles[a + 7] - triangles[a + 1],
				e2z = triangles[a + 8] - triangles[a + 2];
		// p is d × e2; a determinant near zero means the segment runs parallel to the triangle's
		// plane.
		double px = dy * e2z - dz * e2y, py = dz * e2x - dx * e2z, pz = dx * e2y - dy * e2x;
		double det = e1x * px + e1y * py + e1z * pz;
		if (Math.abs(det) < 1e-10) return false;
		double tx = ax - triangles[a], ty = ay - triangles[a + 1], tz = az - triangles[a + 2];
		double inverse = 1.0 / det;
		// u and v are barycentric coordinates with a small tolerance past the edges, so hits on
		// shared edges are not lost.
		double u = (tx * px + ty * py + tz * pz) * inverse;
		if (u < -1e-7 || u > 1.0000001) return false;
		double qx = ty * e1z - tz * e1y, qy = tz * e1x - tx * e1z, qz = tx * e1y - ty * e1x;
		double v = (dx * qx + dy * qy + dz * qz) * inverse;
		if (v < -1e-7 || u + v > 1.0000001) return false;
		// distance is the segment parameter of the hit, so 0.5 means midway between a and b.
		double distance = (e2x * qx + e2y * qy + e2z * qz) * inverse;
		return distance > 1e-5 && distance < 1.0 - 1e-5;
	}

	private static final class Node {
		/**
		 * The box starts inverted, so the first min/max in build takes any corner.
		 */
		double x0 = Double.POSITIVE_INFINITY, y0 = x0, z0 = x0;
		double x1 = Double.NEGATIVE_INFINITY, y1 = x1, z1 = x1;
		int begin, end;
		Node left, right;
	}
}
