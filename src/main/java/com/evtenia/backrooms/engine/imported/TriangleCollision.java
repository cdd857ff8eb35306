/*
 * Loads a prebuilt triangle mesh and its bounding-volume tree from a little-endian binary file,
 * and checks the layout and the tree before using them. It then answers two box queries against
 * the mesh. The first asks whether a box overlaps any triangle whose mask shares a bit with the
 * query mask. The second finds how far a box can move along a segment before it first touches such
 * a triangle. Both queries walk the tree from node 0 with an explicit stack, skip nodes whose
 * boxes miss the query box, and run a separating-axis test on thirteen axes built by axes.
 * Per-thread Query objects hold the scratch state these methods share.
 */
package com.evtenia.backrooms.engine.imported;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

final class TriangleCollision {
    /**
     * Treats near-zero motion along an axis as no motion, and lets clip accept an entry/exit
     * interval that is inverted by rounding only.
     */
    private static final double TIME_EPSILON=1.0e-12;
    private final float[] vertices;
    private final float[] bounds;
    /**
     * nodes holds four ints per node: two child indices, then first slot and count, where a count
     * above zero marks a leaf; order maps a leaf slot to a triangle index.
     */
    private final int[] source, masks, nodes, order;
    /**
     * Each thread gets its own Query, so the stack and axis buffers are reused across calls and
     * are not shared between threads.
     */
    private final ThreadLocal<Query> queries=ThreadLocal.withInitial(Query::new);

    private static final class Query {
        /**
         * load caps depth at 48, and each popped internal node leaves at most one pending sibling
         * per level, so the walk needs at most 49 entries.
         */
        final int[] stack=new int[64];
        final double[] axes=new double[39];
        /**
         * ax..az hold the box center for overlaps or the sweep start for sweep; lo, hi and nx..nz
         * are the sweep's running interval and contact normal.
         */
        double ax, ay, az;
        double dx, dy, dz;
        double rx, ry, rz;
        double lo, hi, nx, ny, nz;
    }

    private TriangleCollision(float[] vertices,int[] source,int[] masks,float[] bounds,int[] nodes,int[] order) {
        this.vertices=vertices;
        this.source=source;
        this.masks=masks;
        this.bounds=bounds;
        this.nodes=nodes;
        this.order=order;
    }

    static TriangleCollision load(Path path) throws IOException {
        long bytes=Files.size(path);
        // Rejects files too small for the header or above a fixed cap before reading them into
        // memory.
        if(bytes<16L||bytes>134217728L) throw new IOException("Invalid triangle collision size");
        ByteBuffer b=ByteBuffer.wrap(Files.readAllBytes(path)).order(ByteOrder.LITTLE_ENDIAN);
        if(b.getInt()!=1381253714||b.getInt()!=1) throw new IOException("Unsupported triangle collision");
        int n=b.getInt(), nodeCount=b.getInt();
        // Each triangle takes 48 bytes (nine floats, source id, mask, plus one order entry) and
        // each node 40, so n=2 with one node needs exactly 16+96+40=152 bytes.
        if(n<1||n>2_000_000||nodeCount<1||nodeCount>n*2
                ||16L+48L*n+40L*nodeCount!=bytes) throw new IOException("Invalid triangle collision layout");
        float[] vertices=new float[n*9], bounds=new float[nodeCount*6];
        int[] source=new int[n], masks=new int[n], nodes=new int[nodeCount*4], order=new int[n];
        for(int i=0;i<n;i++) {
            for(int j=0;j<9;j++) {
                float v=b.getFloat();
                if(!Float.isFinite(v)) throw new IOException("Non-finite triangle");
                vertices[i*9+j]=v;
            }
            source[i]=b.getInt();
            masks[i]=b.getInt();
            // Only the low three mask bits may be set; queries match them with a bitwise and.
            if(source[i]<0||(masks[i]&~7)!=0) throw new IOException("Invalid triangle identity/mask");
        }
        int[] parents=new int[nodeCount];
        for(int i=0;i<nodeCount;i++) {
            for(int j=0;j<6;j++) {
                bounds[i*6+j]=b.getFloat();
                if(!Float.isFinite(bounds[i*6+j])) throw new IOException("Non-finite BVH bounds");
            }
            for(int j=0;j<3;j++) {
                if(bounds[i*6+j]>bounds[i*6+j+3]) throw new IOException("Inverted BVH bounds");
            }
            for(int j=0;j<4;j++) nodes[i*4+j]=b.getInt();
            int base=i*4, first=nodes[base+2], count=nodes[base+3];
            if(count<0) throw new IOException("Negative collision BVH leaf size");
            if(count>0) {
                // Leaves hold one to eight triangles; first>n-count keeps the last slot below n
                // without integer overflow.
                if(first<0||count>8||first>n-count) throw new IOException("Invalid collision BVH leaf");
            } else for(int j=0;j<2;j++) {
                int child=nodes[base+j];
                // Children must have larger indices than their parent, which rules out cycles and
                // lets the depth pass meet parents first; the counter rejects a node with two
                // parents.
                if(child<=i||child>=nodeCount||++parents[child]!=1) {
                    throw new IOException("Invalid/cyclic collision BVH child");
                }
            }
        }
        // Every node but root 0 needs exactly one parent, so the array forms a single tree.
        for(int i=1;i<nodeCount;i++) if(parents[i]!=1) throw new IOException("Unreachable collision BVH node");
        boolean[] seen=new boolean[n];
        for(int i=0;i<n;i++) {
            int value=b.getInt();
            if(value<0||value>=n||seen[value]) throw new IOException("Invalid collision triangle order");
            seen[value]=true;
            order[i]=value;
        }
        int[] depths=new int[nodeCount];
        boolean[] coveredSlots=new boolean[n];
        for(int i=0;i<nodeCount;i++) {
            int base=i*4, baseBounds=i*6;
            if(nodes[base+3]>0) {
                for(int j=0;j<nodes[base+3];j++) {
                    int slot=nodes[base+2]+j;
                    if(coveredSlots[slot]) throw new IOException("Overlapping collision BVH leaves");
                    coveredSlots[slot]=true;
                    int vertex=order[slot]*9;
                    for(int component=0;component<9;component++) {
                        // component%3 picks the x, y or z bound for each of the nine vertex
                        // coordinates; 1.0e-5 absorbs float rounding.
                        if(vertices[vertex+component]<bounds[baseBounds+component%3]-1.0e-5
                                ||vertices[vertex+component]>bounds[baseBounds+component%3+3]+1.0e-5) {
                            throw new IOException("Triangle outside its BVH leaf");
                        }
                    }
                }
            } else for(int j=0;j<2;j++) {
                int child=nodes[base+j];
                depths[child]=depths[i]+1;
                if(depths[child]>48) throw new IOException("Collision BVH too deep");
                for(int axis=0;axis<3;axis++) {
                    if(bounds[child*6+axis]<bounds[baseBounds+axis]-1.0e-5
                            ||bounds[child*6+axis+3]>bounds[baseBounds+axis+3]+1.0e-5) {
                        throw new IOException("Child outside collision BVH parent");
                    }
                }
            }
        }
        // With the overlap check above, every slot belongs to exactly one leaf.
        for(boolean covered:coveredSlots) {
            if(!covered) throw new IOException("Collision triangles missing from tree");
        }
        return new TriangleCollision(vertices,source,masks,bounds,nodes,order);
    }

    int triangleCount() {
        return source.length;
    }

    double[] bounds() {
        // Node 0's box, which encloses every triangle after load's checks, copied into a new
        // array.
        return new double[] {
                bounds[0],bounds[1],bounds[2],bounds[3],bounds[4],bounds[5]};
    }

    /**
     * Returns on the first matching triangle; a box that only touches a triangle does not count,
     * because axisOverlap compares strictly.
     */
    boolean overlaps(double minX,double minY,double minZ,double maxX,double maxY,double maxZ,int mask) {
        Query q=queries.get();
        q.ax=(minX+maxX)*0.5;
        q.ay=(minY+maxY)*0.5;
        q.az=(minZ+maxZ)*0.5;
        q.rx=(maxX-minX)*0.5;
        q.ry=(maxY-minY)*0.5;
        q.rz=(maxZ-minZ)*0.5;
        int top=0;
        q.stack[top++]=0;
        while(top>0) {
            int node=q.stack[--top], bb=node*6, base=node*4;
            if(!boundsOverlap(bb,minX,minY,minZ,maxX,maxY,maxZ)) continue;
            // Count zero marks an internal node; both children are pushed and tested against the
            // box when popped.
            if(nodes[base+3]==0) {
                q.stack[top++]=nodes[base];
                q.stack[top++]=nodes[base+1];
                continue;
            }
            for(int i=0;i<nodes[base+3];i++) {
                int tri=order[nodes[base+2]+i];
                if((masks[tri]&mask)==0) continue;
                axes(tri,q);
                boolean separated=false;
                for(int axis=0;axis<39;axis+=3) {
                    if(!axisOverlap(tri,q,q.axes[axis],q.axes[axis+1],q.axes[axis+2])) {
                        separated=true;
                        break;
                    }
                }
                // No axis separates them, so the box and triangle intersect.
                if(!separated) return true;
            }
        }
        return false;
    }

    private boolean boundsOverlap(int b,double minX,double minY,double minZ,
            double maxX,double maxY,double maxZ) {
        return bounds[b+3]>=minX&&bounds[b]<=maxX&&bounds[b+4]>=minY
                &&bounds[b+1]<=maxY&&bounds[b+5]>=minZ&&bounds[b+2]<=maxZ;
    }

    // Separating axes: the three box axes, the triangle normal and the nine edge/box-axis cross products.
    private void axes(int tri,Query q) {
        double[] a=q.axes;
        a[0]=1.0;
        a[1]=0.0;
        a[2]=0.0;
        a[3]=0.0;
        a[4]=1.0;
        a[5]=0.0;
        a[6]=0.0;
        a[7]=0.0;
        a[8]=1.0;
        int v=tri*9;
        double ex=vertices[v+3]-vertices[v];
        double ey=vertices[v+4]-vertices[v+1];
        double ez=vertices[v+5]-vertices[v+2];
        double fx=vertices[v+6]-vertices[v];
        double fy=vertices[v+7]-vertices[v+1];
        double fz=vertices[v+8]-vertices[v+2];
        // Triangle normal, the cross product of its two edges from vertex 0.
        a[9]=ey*fz-ez*fy;
        a[10]=ez*fx-ex*fz;
        a[11]=ex*fy-ey*fx;
        for(int edge=0;edge<3;edge++) {
            int start=v+edge*3;
            int end=v+((edge+1)%3)*3;
            double ux=vertices[end]-vertices[start];
            double uy=vertices[end+1]-vertices[start+1];
            double uz=vertices[end+2]-vertices[start+2];
            // For edge u the three axes are u×X, u×Y and u×Z, written out with their zero
            // components.
            int out=12+edge*9;
            a[out]=0.0;
            a[out+1]=uz;
            a[out+2]=-uy;
            a[out+3]=-uz;
            a[out+4]=0.0;
            a[out+5]=ux;
            a[out+6]=uy;
            a[out+7]=-ux;
            a[out+8]=0.0;
        }
    }

    private boolean axisOverlap(int tri,Query q,double x,double y,double z) {
        // A near-zero axis, such as a degenerate triangle's normal or an edge parallel to a box
        // axis, cannot separate and counts as overlap.
        if(x*x+y*y+z*z<1.0e-20) return true;
        int v=tri*9;
        double p0=x*vertices[v]+y*vertices[v+1]+z*vertices[v+2];
        double p1=x*vertices[v+3]+y*vertices[v+4]+z*vertices[v+5];
        double p2=x*vertices[v+6]+y*vertices[v+7]+z*vertices[v+8];
        double center=x*q.ax+y*q.ay+z*q.az;
        // The box's projected half-width; the axis needs no normalising because both sides scale
        // alike.
        double radius=Math.abs(x)*q.rx+Math.abs(y)*q.ry+Math.abs(z)*q.rz;
        // Example: on axis (1,0,0), a box centered at 0 with half-extent 1 against a triangle
        // spanning x 1 to 3 gives 0+1>1 false, so touching separates.
        return center+radius>Math.min(p0,Math.min(p1,p2))&&center-radius<Math.max(p0,Math.max(p1,p2));
    }

    /**
     * Records into hit the earliest contact whose fraction does not exceed the value already in
     * hit.fraction, which caps what is accepted.
     */
    void sweep(double startX,double startY,double startZ,double endX,double endY,double endZ,
            double radiusX,double radiusY,double radiusZ,int mask,ImportedCollision.Hit hit) {
        Query q=queries.get();
        q.ax=startX;
        q.ay=startY;
        q.az=startZ;
        q.dx=endX-startX;
        q.dy=endY-startY;
        q.dz=endZ-startZ;
        q.rx=radiusX;
        q.ry=radiusY;
        q.rz=radiusZ;
        // The broad-phase box covers the whole path and does not shrink as closer hits are found.
        double minX=Math.min(startX,endX)-radiusX, minY=Math.min(startY,endY)-radiusY;
        double minZ=Math.min(startZ,endZ)-radiusZ, maxX=Math.max(startX,endX)+radiusX;
        double maxY=Math.max(startY,endY)+radiusY, maxZ=Math.max(startZ,endZ)+radiusZ;
        int top=0;
        q.stack[top++]=0;
        while(top>0) {
            int node=q.stack[--top], bb=node*6, base=node*4;
            if(!boundsOverlap(bb,minX,minY,minZ,maxX,maxY,maxZ)) continue;
            if(nodes[base+3]==0) {
                q.stack[top++]=nodes[base];
                q.stack[top++]=nodes[base+1];
                continue;
            }
            for(int i=0;i<nodes[base+3];i++) {
                int tri=order[nodes[base+2]+i];
                if((masks[tri]&mask)==0) continue;
                axes(tri,q);
                // Each triangle starts with the full interval [0, 1] and no normal; clip narrows
                // it axis by axis.
                q.lo=0.0;
                q.hi=1.0;
                q.nx=q.ny=q.nz=0.0;
                boolean separated=false;
                for(int axis=0;axis<39;axis+=3) {
                    if(!clip(tri,q,q.axes[axis],q.axes[axis+1],q.axes[axis+2],hit.fraction)){
                        separated=true;
                        break;
                    }
                }
                // Skips triangles that are separated, whose overlap ends at or before the start,
                // or that begin after the best hit so far.
                if(separated||q.hi<=0.0||q.lo>hit.fraction||q.lo>1.0) continue;
                // On a tie with an existing hit, the triangle found first is kept.
                if(hit.hit&&q.lo==hit.fraction) continue;
                double length=Math.sqrt(q.nx*q.nx+q.ny*q.ny+q.nz*q.nz);
                hit.hit=true;
                hit.fraction=q.lo;
                hit.sourceId=source[tri];
                // If every axis already overlapped at fraction 0, no axis set a normal, so a zero
                // normal is reported.
                hit.nx=length>0.0?q.nx/length:0.0;
                hit.ny=length>0.0?q.ny/length:0.0;
                hit.nz=length>0.0?q.nz/length:0.0;
            }
        }
    }

    private boolean clip(int tri,Query q,double x,double y,double z,double best) {
        if(x*x+y*y+z*z<1.0e-20) return true;
        int v=tri*9;
        // Offsets are relative to the sweep start, so at time t the box center sits at t*movement
        // on this axis.
        double p0=x*(vertices[v]-q.ax)+y*(vertices[v+1]-q.ay)+z*(vertices[v+2]-q.az);
        double p1=x*(vertices[v+3]-q.ax)+y*(vertices[v+4]-q.ay)+z*(vertices[v+5]-q.az);
        double p2=x*(vertices[v+6]-q.ax)+y*(vertices[v+7]-q.ay)+z*(vertices[v+8]-q.az);
        double movement=x*q.dx+y*q.dy+z*q.dz;
        double radius=Math.abs(x)*q.rx+Math.abs(y)*q.ry+Math.abs(z)*q.rz;
        double minimum=Math.min(p0,Math.min(p1,p2))-radius;
        double maximum=Math.max(p0,Math.max(p1,p2))+radius;
        // With no motion along the axis the overlap never changes: it holds for the whole sweep or
        // the axis separates for all of it.
        if(Math.abs(movement)<TIME_EPSILON) return 0.0>minimum&&0.0<maximum;

        // Example: axis (1,0,0), triangle at x=5, radius 1, movement 10 gives enter 0.4, leave 0.6
        // and normal (-1,0,0), facing back toward the start.
        double enter=minimum/movement, leave=maximum/movement;
        double direction=-1.0;
        // Moving against the axis, the box reaches maximum first, so the times swap and the normal
        // points along the axis.
        if(movement<0.0) {
            double value=enter;
            enter=leave;
            leave=value;
            direction=1.0;
        }
        // Contact begins at the latest entry over all axes, and that axis supplies the normal; an
        // entry before lo leaves the normal unchanged.
        if(enter>=q.lo) {
            q.lo=enter;
            q.nx=direction*x;
            q.ny=direction*y;
            q.nz=direction*z;
        }
        q.hi=Math.min(q.hi,leave);
        // Fails once the interval empties beyond TIME_EPSILON or the contact would start after the
        // best hit, ending the axis loop early.
        return q.lo<=q.hi+TIME_EPSILON&&q.lo<=best;
    }
}
