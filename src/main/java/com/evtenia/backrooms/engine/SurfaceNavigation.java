/*
 * Plans walking routes for an upright cylindrical body over a voxel or imported-collision world,
 * using a half-unit grid of standing nodes whose heights come from surface support queries.
 * Constructors snapshot solid blocks and bucket obstacles per plan cell, and refresh() compares
 * that snapshot with world edits, dropping the node cache when anything changed. begin,
 * beginPatrol or findPath pick start and goal nodes, then an incremental A* Search expands nodes
 * in budgeted advance calls, building neighbours lazily through traverse sampling. Patrol searches
 * reuse the same machinery but score nodes by distance, heading and recorded visit counts instead
 * of a goal.
 */
package com.evtenia.backrooms.engine;

import com.evtenia.backrooms.engine.imported.ImportedCollision;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;

public final class SurfaceNavigation {
    /**
     * Step limits are relative to the current support height: traverse and support accept a new
     * surface at most MAX_RISE above or MAX_DROP below it.
     */
    public static final double RADIUS = .4, HEIGHT = 2.4;
    public static final double MAX_RISE = .24, MAX_DROP = .6;
    private static final double GRID = .5, EPS = 1e-6;
    /**
     * begin and beginPatrol clear the whole node cache once it holds more than this many nodes.
     */
    private static final int MAX_CACHE = 30_000;
    private final World world;
    private final double bodyHeight, bodyRadius, leadingOffset, gridOffset;
    private final Map<Long, Node> nodes = new HashMap<>();
    /**
     * Voxel solidity snapshot indexed (y*D+z)*W+x; refresh compares it with world.solid to detect
     * real changes.
     */
    private final BitSet solidity;
    /**
     * Edit indices seen last refresh, rechecked next time so an edit that vanishes from
     * world.edits() is still compared.
     */
    private final Set<Integer> previousEdits = new HashSet<>();
    /**
     * Per plan cell (z*W+x) lists of obstacles whose footprint covers that cell, so support scans
     * only nearby obstacles.
     */
    private final List<World.Obstacle>[] obstacles; private long checkedRevision = Long.MIN_VALUE;
    /**
     * searchId tags Node.search and Node.closed so nodes need no reset between searches;
     * generation counts cache invalidations.
     */
    private int searchId, generation;
    private final LinkedHashMap<Long, Integer> patrolVisits = new LinkedHashMap<>();
    private final Map<Integer, Integer> patrolFloorVisits = new HashMap<>();
    private long previousPatrolCell = Long.MIN_VALUE;
    /**
     * Maps a node key to the last search id that must skip it; insertion order gives the oldest
     * entry to evict.
     */
    private final LinkedHashMap<Long, Integer> rejectedDestinations = new LinkedHashMap<>();
    /**
     * One shared Hit instance is passed to every imported support query.
     */
    private final ImportedCollision.Hit supportHit = new ImportedCollision.Hit();

    public record Point(double x, double y, double z) {}
    public record Route(List<Point> points, boolean reachedRequestedPosition, int expanded, boolean budgetExhausted) {}
    private final class Node {
        final int gx, gz; final double x, y, z; final long key; List<Node> neighbors;
        int search, closed; double cost; Node parent;
        /**
         * World position is grid index times GRID plus gridOffset, e.g. index 3 with the default
         * offset .25 gives 1.75.
         */
        Node(int bx,int bz,double level) { gx=bx;gz=bz;x=bx*GRID+gridOffset;z=bz*GRID+gridOffset;y=level;key=key(bx,bz,y); }
    }
    /**
     * Queue entry; cost is recorded so stale duplicates can be recognised after a node's cost
     * improves.
     */
    private record Entry(Node node,double cost,double score) {}

    public SurfaceNavigation(World world) { this(world,HEIGHT,RADIUS,0,GRID*.5); }
    public SurfaceNavigation(World world, double height, double radius, double leadingOffset, double gridOffset) { this.world=Objects.requireNonNull(world); if(!Double.isFinite(height)||!Double.isFinite(radius)||!Double.isFinite(leadingOffset)||!Double.isFinite(gridOffset)||height<=1||radius<=0||leadingOffset<0||gridOffset<0||gridOffset>=GRID) throw new IllegalArgumentException("Invalid navigation body profile"); bodyHeight=height; bodyRadius=radius; this.leadingOffset=leadingOffset; this.gridOffset=gridOffset; solidity=new BitSet(world.imported()?0:world.W*world.H*world.D); if(!world.imported()) for(int y=0;y<world.H;y++)for(int z=0;z<world.D;z++)for(int x=0;x<world.W;x++)if(world.solid(x,y,z))solidity.set((y*world.D+z)*world.W+x);
        // Each obstacle is added to every in-world cell its footprint overlaps; imported worlds
        // get empty arrays because collision goes through importedCollision.
        @SuppressWarnings("unchecked") List<World.Obstacle>[] byPlan=(List<World.Obstacle>[])new List[world.imported()?0:world.W*world.D]; obstacles=byPlan; for(World.Obstacle o:world.obstacles)for(int z=Math.max(0,(int)Math.floor(o.minZ()));z<=Math.min(world.D-1,(int)Math.floor(o.maxZ()));z++)for(int x=Math.max(0,(int)Math.floor(o.minX()));x<=Math.min(world.W-1,(int)Math.floor(o.maxX()));x++){int p=z*world.W+x;if(obstacles[p]==null)obstacles[p]=new ArrayList<>();obstacles[p].add(o);} refresh(); }
    public int generation() { return generation; } public int cachedNodes() { return nodes.size(); } public int visitedPatrolCells(){return patrolVisits.size();}
    /**
     * Re-inserting moves the key to the newest position; the value searchId+12 makes the current
     * search and the next twelve skip this node, and only the 64 newest rejections are kept.
     */
    public void rejectDestination(Point point){long key=key((int)Math.round((point.x-gridOffset)/GRID),(int)Math.round((point.z-gridOffset)/GRID),point.y);rejectedDestinations.remove(key);rejectedDestinations.put(key,searchId+12);if(rejectedDestinations.size()>64)rejectedDestinations.remove(rejectedDestinations.keySet().iterator().next());}
    /**
     * Groups positions into 3x3 unit columns and 2-unit height bands, e.g. (7.2, 3.1, -1) becomes
     * cell (2, -1) at height 2.
     */
    private static long patrolCell(double x,double y,double z){return key((int)Math.floor(x/3),(int)Math.floor(z/3),Math.floor(y/2)*2);}
    /**
     * Staying in one cell counts once; cell counts cap at 100, floor counts at 10,000, and above
     * 4096 cells the earliest inserted cell is dropped.
     */
    public void markPatrolVisit(double x,double y,double z){long cell=patrolCell(x,y,z);if(cell==previousPatrolCell)return;previousPatrolCell=cell;patrolVisits.put(cell,Math.min(100,patrolVisits.getOrDefault(cell,0)+1));int floor=(int)Math.floor(y/2);patrolFloorVisits.merge(floor,1,(a,b)->Math.min(10_000,a+b));if(patrolVisits.size()>4096)patrolVisits.remove(patrolVisits.keySet().iterator().next());}

    public boolean refresh() {
        if (checkedRevision == world.revision) return false;
        Set<Integer> candidates = new HashSet<>(previousEdits);
        previousEdits.clear(); for (World.Edit e : world.edits()) { candidates.add(e.index()); previousEdits.add(e.index()); }
        boolean changed = false;
        // Decodes index = (y*D+z)*W+x back to block coordinates.
        for (int index : candidates) { int x=index%world.W, z=index/world.W%world.D, y=index/(world.W*world.D);
            boolean now = world.solid(x,y,z); if (solidity.get(index)==now) continue; changed=true; solidity.set(index,now); }
        // Any real change invalidates every cached node and neighbour list, since reachability may
        // differ anywhere.
        if (changed) { nodes.clear(); generation++; }
        checkedRevision = world.revision; return changed;
    }

    public boolean canStand(double x,double y,double z){return clear(x,y,z,bodyHeight);}    
    public boolean bodyClear(double x,double y,double z,double height,double radius){return clear(x,y,z,height,radius);}

    private boolean clear(double x,double y,double z,double height){return clear(x,y,z,height,bodyRadius);}     
    /**
     * Boxes are shrunk by EPS so a body exactly touching a block face is clear; e.g. x=1.4, radius
     * .4 scans only block column 1.
     */
    private boolean clear(double x,double y,double z,double height,double radius) {
        if (!world.navigationBounds(x,y,z,height,radius)) return false;
        if (world.imported()) return !world.importedCollision.overlaps(x-radius+EPS,y+EPS,z-radius+EPS,x+radius-EPS,y+height-EPS,z+radius-EPS,4);
        for (int by = (int)Math.floor(y+EPS); by <= Math.floor(y+height-EPS); by++)
            for (int bz=(int)Math.floor(z-radius+EPS); bz<=Math.floor(z+radius-EPS); bz++)
                for (int bx=(int)Math.floor(x-radius+EPS); bx<=Math.floor(x+radius-EPS); bx++)
                    if (world.solid(bx,by,bz)) return false;
        return !world.intersectsObstacle(x-radius+EPS,y+EPS,z-radius+EPS,x+radius-EPS,y+height-EPS,z+radius-EPS);
    }

    /**
     * Repeats the check from one unit above the feet with a radius .02 wider, so planned nodes
     * keep a small margin from walls at that height.
     */
    private boolean planningClear(double x,double y,double z,double height){if(!clear(x,y,z,height))return false;double radius=bodyRadius+.02,head=y+1;return clear(x,head,z,height-1,radius);}    
    /**
     * Returns the highest surface top within [reference-MAX_DROP, reference+MAX_RISE] under the
     * body's footprint, or NaN when none exists. Reference 2.0 scans block rows 0 to 2 and accepts
     * only the top at 2.0 among tops 1, 2 and 3.
     */
    private double support(double x,double z,double reference) {
        if (!world.navigationColumn(x,z,bodyRadius)) return Double.NaN;
        if(world.imported())return world.importedCollision.support(x,z,reference,MAX_RISE,MAX_DROP,bodyRadius-EPS,4,supportHit);
        double min=reference-MAX_DROP-EPS,max=reference+MAX_RISE+EPS,best=Double.NEGATIVE_INFINITY;
        int minX=(int)Math.floor(x-bodyRadius+EPS),maxX=(int)Math.floor(x+bodyRadius-EPS),minZ=(int)Math.floor(z-bodyRadius+EPS),maxZ=(int)Math.floor(z+bodyRadius-EPS);
        for(int tz=minZ;tz<=maxZ;tz++)for(int tx=minX;tx<=maxX;tx++){
            for(int ty=Math.max(0,(int)Math.floor(min)-1);ty<=Math.min(world.H-1,(int)Math.floor(max));ty++){double top=ty+1; if(top>=min&&top<=max&&top>best&&world.solid(tx,ty,tz))best=top;}
            // Obstacles are bucketed by cell, so the exact footprint overlap is rechecked here.
            List<World.Obstacle> bucket=obstacles[tz*world.W+tx]; if(bucket!=null)for(World.Obstacle o:bucket){double top=o.maxY();if(top>best&&top>=min&&top<=max&&x-bodyRadius+EPS<o.maxX()&&x+bodyRadius-EPS>o.minX()&&z-bodyRadius+EPS<o.maxZ()&&z+bodyRadius-EPS>o.minZ())best=top;}
        }
        // Ramps are not bucketed and are tested on every call.
        for(World.Structure r:world.ramps){double top=World.rampTop(r,x-bodyRadius+EPS,z-bodyRadius+EPS,x+bodyRadius-EPS,z+bodyRadius-EPS);if(top>=min&&top<=max&&top>best)best=top;}
        return Double.isFinite(best)?best:Double.NaN;
    }

    public Point traverse(double x,double y,double z,double tx,double tz) { return traverse(x,y,z,tx,tz,false); }
    /**
     * Walks in samples of at most .1 unit, re-deriving height from support relative to the
     * previous sample; moves longer than 2 units are refused. A distance of .5 gives 5 samples,
     * and a zero distance still checks one sample with no leading probe.
     */
    private Point traverse(double x,double y,double z,double tx,double tz,boolean planning) {
        // The leading probe checks the space ahead of the body from 1.2 above the feet, in the
        // direction of travel.
        if(!canStand(x,y,z))return null;double distance=Math.hypot(tx-x,tz-z);if(!Double.isFinite(distance)||distance>2)return null;double lx=distance>1e-8?(tx-x)/distance*leadingOffset:0,lz=distance>1e-8?(tz-z)/distance*leadingOffset:0;if(leadingOffset>0&&!clear(x+lx,y+1.2,z+lz,bodyHeight-1.2))return null;
        int steps=Math.max(1,(int)Math.ceil(distance/.1)); double px=x,pz=z,py=y;
        // On a rise the previous spot must fit the body stretched up by the rise, and on a drop
        // the new spot must fit it stretched up to the old height, so height changes never pass
        // through overhangs.
        for(int i=1;i<=steps;i++){double ix=x+(tx-x)*i/steps,iz=z+(tz-z)*i/steps,iy=support(ix,iz,py);if(!Double.isFinite(iy)||(planning?!planningClear(ix,iy,iz,bodyHeight):!canStand(ix,iy,iz)))return null;if(leadingOffset>0&&!clear(ix+lx,iy+1.2,iz+lz,bodyHeight-1.2))return null;if(iy>py+EPS&&(planning?!planningClear(px,py,pz,bodyHeight+iy-py):!clear(px,py,pz,bodyHeight+iy-py)))return null; if(iy<py-EPS&&(planning?!planningClear(ix,iy,iz,bodyHeight+py-iy):!clear(ix,iy,iz,bodyHeight+py-iy)))return null; px=ix;pz=iz;py=iy;}
        // Returns the exact target x and z with the final support height.
        return new Point(tx,py,tz);
    }

    // Height in 1e-4 units goes in the high 32 bits, grid z and x in 16 bits each below.
    private static long key(int x,int z,double y){if(x<Short.MIN_VALUE||x>Short.MAX_VALUE||z<Short.MIN_VALUE||z>Short.MAX_VALUE||y*1e4<Integer.MIN_VALUE||y*1e4>Integer.MAX_VALUE)throw new IllegalArgumentException("Navigation coordinate exceeds key range");return ((long)Math.round(y*1e4)<<32)|((long)(z&0xffff)<<16)|(x&0xffff);}
    /**
     * Nodes at the same grid cell but different heights get different keys, so stacked floors are
     * separate nodes.
     */
    private Node node(int x,int z,double y) { long k = key(x,z,y); return nodes.computeIfAbsent(k,id->new Node(x,z,y)); }

    /**
     * Up to eight grid neighbours, each reached by a planning traverse; the list is cached on the
     * node until the cache is cleared.
     */
    private List<Node> neighbors(Node n) {
        if (n.neighbors != null) return n.neighbors; List<Node>out=new ArrayList<>(8);
        for (int dz=-1;dz<=1;dz++)for(int dx=-1;dx<=1;dx++){if(dx==0&&dz==0)continue;int tx=n.gx+dx,tz=n.gz+dz;if(!world.navigationColumn(tx*GRID+gridOffset,tz*GRID+gridOffset,bodyRadius))continue;Point p=traverse(n.x,n.y,n.z,tx*GRID+gridOffset,tz*GRID+gridOffset,true);if(p!=null)out.add(node(tx,tz,p.y));}
        return n.neighbors = out;
    }
    /**
     * Chooses, among the 3x3 cells around the snapped position, the one reachable by a direct walk
     * that is closest by horizontal distance plus height difference; null if none.
     */
    private Node start(double x,double y,double z){int gx=(int)Math.round((x-gridOffset)/GRID),gz=(int)Math.round((z-gridOffset)/GRID);Node best=null;double d=Double.POSITIVE_INFINITY;for(int dz=-1;dz<=1;dz++)for(int dx=-1;dx<=1;dx++){int tx=gx+dx,tz=gz+dz;if(!world.navigationColumn(tx*GRID+gridOffset,tz*GRID+gridOffset,bodyRadius))continue;Point p=traverse(x,y,z,tx*GRID+gridOffset,tz*GRID+gridOffset);if(p!=null&&planningClear(p.x,p.y,p.z,bodyHeight)){double m=Math.hypot(p.x-x,p.z-z)+Math.abs(p.y-y);if(m<d){d=m;best=node(tx,tz,p.y);}}}return best;}    
    /**
     * Scans a 13x13 window around the target, weighting height mismatch threefold and adding a
     * slight pull toward the start; null if no column supports a clear standing body.
     */
    private Node goal(double x,double y,double z,double sx,double sz){int gx=(int)Math.round((x-gridOffset)/GRID),gz=(int)Math.round((z-gridOffset)/GRID);Node best=null;double distance=Double.POSITIVE_INFINITY;for(int dz=-6;dz<=6;dz++)for(int dx=-6;dx<=6;dx++){int tx=gx+dx,tz=gz+dz;if(!world.navigationColumn(tx*GRID+gridOffset,tz*GRID+gridOffset,bodyRadius))continue;double px=tx*GRID+gridOffset,pz=tz*GRID+gridOffset,py=support(px,pz,y);if(!Double.isFinite(py)||!planningClear(px,py,pz,bodyHeight))continue;double d=Math.hypot(px-x,pz-z)+Math.abs(py-y)*3+.015*Math.hypot(px-sx,pz-sz);if(d<distance){distance=d;best=node(tx,tz,py);}}return best;}    
    private static double distance(Node a,Node b){return Math.sqrt((a.x-b.x)*(a.x-b.x)+(a.z-b.z)*(a.z-b.z)+(a.y-b.y)*(a.y-b.y));}
    /**
     * Always at least the straight-line edge distance, so the search moves faster toward the goal
     * but routes are not guaranteed shortest.
     */
    private static double heuristic(Node a,Node b){return 1.35*Math.hypot(a.x-b.x,a.z-b.z)+2.5*Math.abs(a.y-b.y);}

    public final class Search {
        private final PriorityQueue<Entry> open=new PriorityQueue<>(Comparator.comparingDouble(Entry::score));
        /**
         * closest is the node the route ends at if the goal is not reached: the lowest heuristic
         * so far, or the best patrol score.
         */
        private final Node goal;private final double tx,ty,tz;private final int limit,id;private Node closest;private double closestDistance;private int expanded;private Route result;
        private boolean patrol;private double patrolX,patrolZ,patrolHeading,patrolBest=Double.NEGATIVE_INFINITY;
        /**
         * Missing endpoints or a zero budget produce an immediate empty route; budgetExhausted is
         * set only for the zero budget.
         */
        private Search(Node start,Node goal,double tx,double ty,double tz,int limit,int id){this.goal=goal;this.tx=tx;this.ty=ty;this.tz=tz;this.limit=limit;this.id=id;if(start==null||goal==null||limit==0){result=new Route(List.of(),false,0,limit==0);return;}start.search=id;start.cost=0;start.parent=null;open.add(new Entry(start,0,heuristic(start,goal)));closest=start;closestDistance=heuristic(start,goal);}
        private Search(Node start,double heading,int limit,int id){goal=null;tx=ty=tz=0;this.limit=limit;this.id=id;patrol=true;patrolHeading=heading;if(start==null||limit==0){result=new Route(List.of(),false,0,limit==0);return;}patrolX=start.x;patrolZ=start.z;start.search=id;start.cost=0;start.parent=null;open.add(new Entry(start,0,0));closest=start;}
        public boolean done(){return result!=null;}public int expanded(){return expanded;}public Route result(){return result;}
        /**
         * Expands at most maximumNodes this call and at most limit in total; entries for closed
         * nodes or with cost above the node's current best are stale and skipped.
         */
        public void advance(int maximumNodes){if(result!=null||maximumNodes<=0)return;int end=Math.min(limit,expanded+maximumNodes);while(!open.isEmpty()&&expanded<end){Entry e=open.remove();Node current=e.node;if(current.closed==id||e.cost>current.cost+1e-6)continue;current.closed=id;expanded++;
            // Patrol favours distant, rarely visited cells and floors ahead of the current heading.
            if(patrol){double dx=current.x-patrolX,dz=current.z-patrolZ,d=Math.hypot(dx,dz);int visits=patrolVisits.getOrDefault(patrolCell(current.x,current.y,current.z),0),floorVisits=patrolFloorVisits.getOrDefault((int)Math.floor(current.y/2),0);double score=Math.min(d,16)+Math.min(current.cost,20)*.15-8*Math.log1p(visits)-6*Math.log1p(floorVisits)+(d>.1?2*(dx*Math.sin(patrolHeading)-dz*Math.cos(patrolHeading))/d:0);if(d>2&&score>patrolBest){patrolBest=score;closest=current;}}else{double h=heuristic(current,goal);if(h<closestDistance){closestDistance=h;closest=current;}if(current==goal){closest=goal;finish(true);return;}}
            // Patrol orders the queue by cost alone, so it spreads outward like Dijkstra.
            for(Node next:neighbors(current)){if(next.closed==id||rejectedDestinations.getOrDefault(next.key,-1)>=id)continue;double cost=current.cost+distance(current,next);if(next.search==id&&cost>=next.cost-1e-6)continue;next.search=id;next.cost=cost;next.parent=current;open.add(new Entry(next,cost,cost+(patrol?0:heuristic(next,goal))));}
        }
        // Finishing without the goal keeps the partial route toward closest.
        if(open.isEmpty()||expanded>=limit)finish(false);}
        /**
         * After reaching the goal node, a direct walk to the exact target is appended only if it
         * lands within .26 of the requested height.
         */
        private void finish(boolean found){List<Point>route=new ArrayList<>();for(Node n=closest;n!=null;n=n.parent)route.add(new Point(n.x,n.y,n.z));Collections.reverse(route);boolean reached=false;if(found){Point last=traverse(closest.x,closest.y,closest.z,tx,tz);if(last!=null&&Math.abs(last.y-ty)<.26){route.add(last);reached=true;}}
            // budgetExhausted is true only when the search stopped with nodes still queued.
            result=new Route(List.copyOf(route),reached,expanded,!found&&!open.isEmpty());}
    }
    /**
     * Wrapping searchId resets all node tags so old ids cannot collide with new ones; the budget
     * is clamped to 0..20,000.
     */
    public Search begin(double sx,double sy,double sz,double tx,double ty,double tz,int maxExpanded){refresh();if(nodes.size()>MAX_CACHE)nodes.clear();Node start=start(sx,sy,sz),end=goal(tx,ty,tz,sx,sz);if(++searchId==Integer.MAX_VALUE){for(Node n:nodes.values()){n.closed=0;n.search=0;}searchId=1;}return new Search(start,end,tx,ty,tz,Math.max(0,Math.min(maxExpanded,20_000)),searchId);}    
    /**
     * Records the start as visited before searching; patrol budgets are clamped to 0..2400.
     */
    public Search beginPatrol(double sx,double sy,double sz,double heading,int maxExpanded){refresh();if(nodes.size()>MAX_CACHE)nodes.clear();markPatrolVisit(sx,sy,sz);if(++searchId==Integer.MAX_VALUE){for(Node n:nodes.values()){n.closed=0;n.search=0;}searchId=1;}return new Search(start(sx,sy,sz),heading,Math.max(0,Math.min(maxExpanded,2400)),searchId);}
    /**
     * Runs the whole search in one advance call; a budget of zero or less returns the empty route
     * set at construction.
     */
    public Route findPath(double sx,double sy,double sz,double tx,double ty,double tz,int maxExpanded){Search s=begin(sx,sy,sz,tx,ty,tz,maxExpanded);s.advance(Math.max(0,maxExpanded));return s.result();}
}
