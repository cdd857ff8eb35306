/*
 * Builds a fixed set of static furniture meshes once, when the class initialises, and exposes them
 * as an unmodifiable map from model name to a list of parts. Each builder method fills a fresh
 * Mesh with primitives such as boxes, cylinders, spheres, lofted loops and flat needles, all
 * computed with the small V vector record. Mesh sorts the emitted triangles into one float buffer
 * per material id, and those buffers become Part records. The tree draws from a fixed-seed
 * SplittableRandom, so its layout is identical on every run, and some names map to the same list
 * instance.
 */
package com.evtenia.backrooms.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.TreeMap;

/** Procedural static furniture models. */
public final class FurnitureModels {
    /**
     * Material ids stored in Part.material and used as Mesh's TreeMap keys. The tree's light
     * string also passes the raw ids 16 and 17 directly.
     */
    private static final int WOOD = 4, BULB = 8, RED = 9, GLASS = 10, LEAF = 13,
            METAL = 14, BEIGE = 19, BLACK = 20, BLUE_BULB = 21, RED_BULB = 22;

    /**
     * vertices holds 8 floats per vertex (position xyz, normal xyz, u, v), and every three
     * vertices form one triangle of the given material.
     */
    public record Part(float[] vertices, int material) {}

    private static final Map<String, List<Part>> MODELS = buildModels();

    private FurnitureModels() {}

    public static Map<String, List<Part>> models() { return MODELS; }

    private static Map<String, List<Part>> buildModels() {
        Map<String, List<Part>> models = new LinkedHashMap<>();
        // tree and christmas_tree share one list, as do crt and tv. tree_lod reruns tree with the
        // same seed and detailed=false. foliageSpray draws no random numbers, so every branch and
        // needle lands in the same place and only the spray needles change: 8 wider ones instead
        // of 32.
        List<Part> tree = tree(true), crt = crt();
        models.put("tree", tree);
        models.put("christmas_tree", tree);
        models.put("tree_lod", tree(false));
        models.put("crt", crt);
        models.put("tv", crt);
        models.put("lamp", lamp());
        models.put("flight_case", flightCase());
        models.put("camcorder", camcorder());
        // The map is read-only, and each list from Mesh.parts comes from List.copyOf, so it is
        // unmodifiable too.
        return Collections.unmodifiableMap(models);
    }

    /**
     * Body centred near the origin with the lens barrel pointing towards -z. The barrel has a
     * metal ring and a glass disc at its front end, and a side panel with glass sits on the -x
     * side.
     */
    private static List<Part> camcorder() {
        Mesh m = new Mesh();
        m.box(BLACK, -.078, -.055, -.110, .078, .062, .130);
        m.box(METAL, -.073, .040, -.080, .073, .066, .110);
        m.box(BLACK, -.055, .075, -.015, .055, .100, .125);
        m.box(BLACK, -.055, .061, .100, -.037, .084, .126);
        m.box(BLACK, .037, .061, .100, .055, .084, .126);
        m.cylinder(BLACK, new V(0, .007, -.100), new V(0, .007, -.168), .058, .059, 24, true);
        m.cylinder(METAL, new V(0, .007, -.144), new V(0, .007, -.155), .061, .061, 24, false);
        m.cylinder(GLASS, new V(0, .007, -.167), new V(0, .007, -.170), .044, .044, 24, true);
        m.box(BLACK, -.166, -.027, .002, -.077, .047, .015);
        m.box(GLASS, -.157, -.019, .0151, -.085, .039, .017);
        m.box(RED, .050, .069, .075, .064, .075, .091);
        // Five thin metal ribs on the +x face, spaced .010 apart vertically.
        for (int i=0;i<5;i++) m.box(METAL, .078, -.023+i*.010, .030, .080, -.020+i*.010, .091);
        return m.parts();
    }

    private static List<Part> tree(boolean detailed) {
        Mesh m = new Mesh();
        // Fixed seed: every nextDouble call below happens in a fixed order, so adding or
        // reordering calls changes the whole tree's layout.
        SplittableRandom r = new SplittableRandom(1346981445L);
        m.cylinder(METAL, new V(-.20,.035,0), new V(.20,.035,0), .024, .024, 6, true);
        m.cylinder(METAL, new V(0,.035,-.20), new V(0,.035,.20), .024, .024, 6, true);
        // The trunk tapers from radius .047 to .005 and leans slightly at its top end.
        m.cylinder(WOOD, new V(0,.060,0), new V(.006,2.36,-.008), .047, .005, 9, true);

        // Conifer: branch layers, foliage sprays and individual needles.
        for (int ring = 0; ring < 13; ring++) {
            // Thirteen rings from y=.34 up to .34+12*.15=2.14.
            double y = .34 + ring * .150;
            // The radius shrinks towards the top. Ring 0 (y=.34) gives .75*0.981^.8 ≈ .739, and
            // ring 12 (y=2.14) gives .75*0.136^.8 ≈ .152.
            double radius = .75 * Math.pow(1.0 - (y - .30) / 2.13, .8);
            int branches = ring < 5 ? 9 : 7;
            // Each ring is rotated by a fixed extra phase so that branches of successive rings do
            // not stack directly above each other.
            double phase = ring * 2.3999632297;
            for (int b = 0; b < branches; b++) {
                double angle = phase + b * Math.PI * 2.0 / branches + (r.nextDouble()-.5) * .13;
                double length = radius * (.91 + r.nextDouble() * .13);
                V direction = new V(Math.cos(angle),0,Math.sin(angle));
                // Wooden branch skeleton.
                V start = new V(0,y+.090,0);
                // Four segments follow the drooping curve. Each segment's start radius equals the
                // previous segment's end radius (.014→.011, …, .005→.002), so the joints line up.
                for (int s=1;s<=4;s++) {
                    double t=s/4.0;
                    V end = branchPoint(direction, length, y, t);
                    m.cylinder(WOOD, start,end,.012*(1-(s-1)/4.0)+.002,.012*(1-t)+.002,5,false);
                    start = end;
                }
                // Foliage sprays on both sides along the branch.
                for (int j=0;j<6;j++) for (int side : new int[]{-1,1}) {
                    double t = .070 + j*.145;
                    double a = angle + side*(.47 + r.nextDouble()*.44);
                    V base = branchPoint(direction, length, y, t);
                    // Sprays shorten towards the branch tip. For radius .739 at t=.07, the span is
                    // (.125+.0887)*0.986 ≈ .211.
                    double span = (.125 + radius * .120) * (1.0 - t * .20);
                    V tip = base.add(new V(Math.cos(a)*span,.018 + r.nextDouble()*.040,Math.sin(a)*span));
                    m.foliageSpray(base, tip, .032 + r.nextDouble()*.012,
                            .051 + r.nextDouble()*.016, angle + ring * .37 + j * 1.71, detailed);
                }
                // Three side twigs per side at t=.27, .515 and .76. Each twig carries two pairs of
                // needles.
                for (int j=0;j<3;j++) {
                    double t=.270+j*.245;
                    V base = branchPoint(direction, length, y, t);
                    for (int side : new int[]{-1,1}) {
                        double a = angle + side*(.720 + r.nextDouble()*.160);
                        double span = (.100 + length * .250) * (1.0 - t * .480);
                        // A unit twig direction tilted upward by a random .08–.30 before
                        // normalising.
                        V y2 = new V(Math.cos(a),.080 + r.nextDouble()*.220,Math.sin(a)).unit();
                        V tip = base.add(y2.mul(span));
                        m.cylinder(WOOD, base,tip,.0038,.0013,4,false);
                        for (int k=0;k<2;k++) {
                            // The needle pairs sit at .075 and .575 of the twig span.
                            V p=base.add(y2.mul(span * (k+.15)/2.0));
                            double needleLength=.060+r.nextDouble()*.031;
                            for(int side2:new int[]{-1,1}) {
                                double needleAngle = a+side2*(.580 + r.nextDouble() * .280);
                                V needle = new V(Math.cos(needleAngle),
                                        .240+(r.nextDouble()-.5)*.800,Math.sin(needleAngle)).unit().mul(needleLength);
                                m.needle(p,p.add(needle),.006+r.nextDouble()*.004,needleAngle+ring*.3);
                            }
                        }
                    }
                }
                // Eight pairs of short needles grow straight off the branch itself, from t=.14 to
                // about .896.
                for (int n=0;n<8;n++) {
                    double ta=.140+n*.108;
                    V p=branchPoint(direction, length, y, ta);
                    for(int side:new int[]{-1,1}){
                        double a=angle+side*.640;
                        V offset=new V(Math.cos(a)*.076,.021+r.nextDouble()*.030,Math.sin(a)*.076);
                        m.needle(p,p.add(offset),.0085,a+n*.410);
                    }
                }
            }
        }

        // The crown is a tight whorl of needles.
        for (int ring=0;ring<8;ring++) for (int b=0;b<5;b++){
            double a=b*Math.PI*2/5+ring*.700;
            double y=2.090+ring*.033;
            double radius=.075*(1.0-ring/9.0);
            V base=new V(0,y,0);
            V tip=new V(Math.cos(a)*radius,y+.063,Math.sin(a)*radius);
            m.needle(base,tip,.007,a);
        }

        // Spiral string of lights with coloured bulbs.
        V previous=null;
        // There are 181 points and 180 wire segments, forming a spiral of 4.4 turns from y=.46 to
        // 2.21. The radius uses the same taper as the branches, scaled to .710 so the wire stays
        // inside the branch tips.
        for(int i=0;i<=180;i++){
            double t=i/180.0,y=.460+t*1.750,a=t*Math.PI*2*4.40;
            double radius=.710*Math.pow(Math.max(.02,1.0-(y-.30)/2.13),.80);
            V p=new V(Math.cos(a)*radius,y,Math.sin(a)*radius);
            if(previous!=null) m.cylinder(BLACK,previous,p,.0022,.0022,3,false);
            // A bulb every 5th point gives 37 bulbs (i=0..180), each hanging .009 below the wire.
            // The colour cycles through five ids: i=0 is BULB, i=5 is RED_BULB, and so on.
            if(i%5==0) {
                int[] colours = {BULB, RED_BULB, 17, BLUE_BULB, 16};
                m.sphere(colours[(i / 5) % colours.length],p.add(new V(0,-.009,0)),.012,4,8);
            }
            // Baubles hanging on thin wires.
            if (i % 22 == 7) {
                V anchor = p.add(new V(0,-.045,0));
                m.cylinder(METAL, p, anchor, .0015, .0015, 3, false);
                m.sphere(RED, anchor, .029, 5, 9);
            }
            previous=p;
        }
        return m.parts();
    }

    // Point at parameter t along a drooping branch.
    private static V branchPoint(V direction, double length, double y, double t) {
        return direction.mul(length * t)
                .add(new V(0, y+.090 - .19*Math.sin(t * Math.PI * .66) + .045 * t * t, 0));
    }

    /**
     * Monitor facing -z. roundRect's second coordinate becomes V.y, so each loop is a vertical
     * outline at a fixed z. All loops use sub=5 and so have 24 points each, which loft and ring
     * need.
     */
    private static List<Part> crt() {
        Mesh m = new Mesh();
        // Base plate and swivel foot.
        m.box(BLACK, -.210, 0, -.140, .210, .026, .160);
        m.cylinder(BLACK, new V(0,.026,.025), new V(0,.066,.025), .102, .095, 18, true);
        int sub = 5;
        // The front and backSupport outlines are identical (.620×.445 centred at y=.3125) at
        // z=-.205 and z=-.175. The housing then tapers to the smaller backspring loop at z=.238,
        // which cap closes.
        V[] front = roundRect(.620,.445,.028,.3125,-.205,sub);
        V[] backSupport = roundRect(.620,.445,.028,.3125,-.175,sub);
        V[] backspring = roundRect(.450,.340,.032,.305,.238,sub);
        m.loft(BEIGE, front, backSupport);
        m.loft(BEIGE, backSupport, backspring);
        m.cap(BEIGE, backspring, false);
        // Front bezel recessed around the screen.
        V[] outerLip = roundRect(.610,.438,.028,.3125,-.225,sub);
        V[] frontGlass = roundRect(.506,.338,.024,.3280,-.232,sub);
        m.loft(BEIGE, outerLip, front);
        m.ring(BEIGE, outerLip, frontGlass);
        V[] bulb = roundRect(.465,.304,.022,.3280,-.232,sub);
        m.ring(BLACK, frontGlass, bulb);
        // Curved tube glass.
        V[] startProfile = roundRect(.460,.296,.020,.3280,0,sub);
        int screenRings = 8;
        for (int ring=0; ring < screenRings; ring++) for (int i=0;i<startProfile.length;i++) {
            V t0 = startProfile[i];
            V t1 = startProfile[(i+1)%startProfile.length];
            double from = ring / (double) screenRings;
            double to = (ring+1) / (double) screenRings;
            V a = screenPoint(t0.x*from, .3280 + (t0.y-.3280)*from);
            V b = screenPoint(t1.x*from, .3280 + (t1.y-.3280)*from);
            V c = screenPoint(t1.x*to, .3280 + (t1.y-.3280)*to);
            V d = screenPoint(t0.x*to, .3280 + (t0.y-.3280)*to);
            m.quadNormals(GLASS, a,b,c,d,
                    screenNormal(a.x,a.y),screenNormal(b.x,b.y),screenNormal(c.x,c.y),screenNormal(d.x,d.y));
        }
        // Front knob and indicator light.
        m.cylinder(METAL, new V(.245,.124,-.227), new V(.245,.124,-.244), .017,.017,12,true);
        m.sphere(BULB, new V(.206,.121,-.228), .0034, 3, 6);
        // Front buttons.
        for (int i=0;i<4;i++) m.box(METAL, .025+i*.029,.110,-.233, .041+i*.029,.124,-.224);
        // Ventilation slots on the top.
        for (int i=0;i<15;i++) {
            double x = -.205+i*.029;
            double z0 = -.110;
            double z1 = .038;
            double y0 = .535 - ((z0 + .175) / .413) * .060 + .0008;
            double y1 = .535 - ((z1 + .175) / .413) * .060 + .0008;
            m.quad(BLACK, new V(x,y0,z0), new V(x,y1,z1), new V(x+.014,y1,z1), new V(x+.014,y0,z0));
        }
        // A 7×5 grid of thin strips placed just behind the rear face at z=.238.
        for(int y=0;y<7;y++) for(int x=0;x<5;x++) {
            double px=-.178+x*.070,py=.222+y*.018; // rear vent grille
            m.box(BLACK,px,py,.2381,px+.048,py+.007,.240);
        }
        // Rear connector and power lead.
        m.box(BLACK,-.100,.165,.239,.025,.196,.247);
        // The power lead runs down and back from the connector, then down to the floor.
        m.cylinder(BLACK,new V(-.040,.175,.246),new V(-.040,.120,.310),.006,.006,6,false);
        m.cylinder(BLACK,new V(-.040,.120,.310),new V(-.170,.008,.360),.006,.006,6,true);
        return m.parts();
    }

    private static V screenPoint(double x, double y){
        // The divisors are the squares of startProfile's half-width .230 and half-height .148. The
        // glass therefore sits at z=-.248 in the centre and curves back by .012 at the side edges
        // and .006 at the top and bottom.
        double px=.328,horizontal=.0120*(x*x)/.0529,vertical=.0060*((y-px)*(y-px))/0.021903999999999996;
        return new V(x,y,-.248+horizontal+vertical);
    }

    private static V screenNormal(double x, double y){
        double px=.328;
        // Unit normal from the gradient of screenPoint's z. The slopes are dz/dx=.024x/.0529 and
        // dz/dy=.012(y-.328)/.021904, with a -1 z component so the normal faces the viewer on -z.
        return new V(.0240*x/.0529,.0120*(y-px)/0.021903999999999996,-1).unit();
    }

    /**
     * Immutable 3D vector. unit returns (0,1,0) for lengths below 1e-12 instead of dividing by
     * zero.
     */
    private record V(double x, double y, double z) {
        V add(V b){return new V(x+b.x,y+b.y,z+b.z);} V sub(V b){return new V(x-b.x,y-b.y,z-b.z);}
        V mul(double s){return new V(x*s,y*s,z*s);}
        double len(){return Math.sqrt(x*x+y*y+z*z);}
        V cross(V b){return new V(y*b.z-z*b.y,z*b.x-x*b.z,x*b.y-y*b.x);} V unit(){double l=len(); return l<1e-12?new V(0,1,0):mul(1/l);}
    }

    /**
     * Corners are visited counterclockwise in x–y, starting at +x,+y. Each corner adds perCorner+1
     * arc points, so there are 4*(perCorner+1) points in total. Straight edges come from joining
     * one corner's last point to the next corner's first point.
     */
    private static V[] roundRect(double w, double h, double r, double cy, double z, int perCorner) {
        List<V> out = new ArrayList<>();
        for (int corner=0; corner<4; corner++) {
            double cx = (corner==0 || corner==3 ? 1 : -1) * (w*.5-r);
            double cz = cy + (corner<2 ? 1 : -1) * (h*.5-r);
            for (int i=0;i<=perCorner;i++) {
                double angle = (corner + i/(double)perCorner) * Math.PI * .5;
                out.add(new V(cx + Math.cos(angle)*r, cz + Math.sin(angle)*r, z));
            }
        }
        return out.toArray(V[]::new);
    }

    /**
     * Weighted base disc, a tapered pole to y=1.6, a black socket and a bulb at y=1.676.
     */
    private static List<Part> lamp() {
        Mesh m = new Mesh();
        int seg = 36;
        m.cylinder(METAL, new V(0,0.008,0), new V(0,0.044,0), .235,.235,seg,true);
        m.cylinder(METAL, new V(0,0.044,0), new V(0,0.083,0), .235,.158,seg,true);
        m.cylinder(METAL, new V(0,0.083,0), new V(0,1.600,0), .016,.012,14,true);
        m.cylinder(BLACK, new V(0,1.550,0), new V(0,1.635,0), .036,.036,12,true);
        m.sphere(BULB, new V(0,1.676,0), .035, 7, 12);

        // Conical shade with a thin wall.
        int shadeSeg = 40;
        // Frustum shade from radius .365 at y=1.47 to .212 at y=1.88.
        double top = 1.880, bottom = 1.470, topR = .212, bottomR = .365;
        for (int i=0;i<shadeSeg;i++) {
            double a=i*Math.PI*2/shadeSeg,b=(i+1)*Math.PI*2/shadeSeg;
            V ot0=cone(topR,top,a), ot1=cone(topR,top,b), ob0=cone(bottomR,bottom,a), ob1=cone(bottomR,bottom,b);
            // The outer wall leans inward, so its normal tilts upward by (.365-.212)/.41 ≈ .373
            // before normalising.
            V n0 = new V(Math.cos(a),(bottomR-topR)/(top-bottom),Math.sin(a)).unit();
            V n1 = new V(Math.cos(b),(bottomR-topR)/(top-bottom),Math.sin(b)).unit();
            m.quadNormals(BEIGE, ob1,ob0,ot0,ot1, n1,n0,n0,n1);
            // Inner wall and the top and bottom rims.
            double thickness=.009;
            V it0=cone(topR-thickness,top,a), it1=cone(topR-thickness,top,b);
            V ib0=cone(bottomR-thickness,bottom,a), ib1=cone(bottomR-thickness,bottom,b);
            m.quadNormals(BEIGE, ib0,ib1,it1,it0, n0.mul(-1),n1.mul(-1),n1.mul(-1),n0.mul(-1));
            m.quad(BEIGE, ob0,ob1,ib1,ib0);
            m.quad(BEIGE, ot1,ot0,it0,it1);
        }
        // Three thin spokes, 120° apart, run at y=1.605 from the pole outward to radius .28.
        for(int rib=0;rib<3;rib++){double a=rib*Math.PI*2/3;m.cylinder(METAL,new V(0,1.605,0),cone(.280,1.605,a),.0025,.0025,5,false);}
        m.cylinder(METAL,new V(0,1.605,0),new V(0,1.916,0),.0025,.0025,6,true);
        m.sphere(METAL,new V(0,1.919,0),.014,5,10);
        return m.parts();
    }

    private static V cone(double r,double y,double a){return new V(Math.cos(a)*r,y,Math.sin(a)*r);}

    /**
     * Black body and lid separated by a gap from y=.447 to .458, four metal corner posts, and
     * metal edge bands around the perimeter at four heights.
     */
    private static List<Part> flightCase() {
        Mesh m=new Mesh();
        m.box(BLACK,-.394,.045,-.244,.394,.447,.244); m.box(BLACK,-.394,.458,-.244,.394,.586,.244);
        for(double x:new double[]{-.400,.378}) for(double z:new double[]{-.250,.228}) m.box(METAL,x,.035,z,x+.022,.595,z+.022);
        for(double y:new double[]{.035,.438,.458,.576}) { m.box(METAL,-.400,y,-.251,.400,y+.019,-.231); m.box(METAL,-.400,y,.231,.400,y+.019,.251); m.box(METAL,-.401,y,-.250,-.381,y+.019,.250); m.box(METAL,.381,y,-.250,.401,y+.019,.250); }
        // For x=±.24, a metal plate with a black slot sits on the front (-z) face and a wider
        // plate on the back (+z) face.
        for(double x:new double[]{-.240,.240}) { m.box(METAL,x-.027,.405,-.267,x+.027,.497,-.251); m.box(BLACK,x-.010,.425,-.269,x+.010,.471,-.268); m.box(METAL,x-.036,.418,.251,x+.036,.500,.266); }
        // Front handle: two angled posts out to z=-.301 joined by a black bar.
        m.cylinder(METAL,new V(-.100,.303,-.256),new V(-.100,.328,-.301),.009,.009,8,true); m.cylinder(METAL,new V(.100,.303,-.256),new V(.100,.328,-.301),.009,.009,8,true); m.cylinder(BLACK,new V(-.100,.328,-.301),new V(.100,.328,-.301),.014,.014,10,true);
        // Feet and front corner rivets.
        for(double x:new double[]{-.320,.320}) for(double z:new double[]{-.180,.180}) m.cylinder(BLACK,new V(x,0,z),new V(x,.045,z),.028,.028,9,true);
        for(double x:new double[]{-.387,.387}) for(double y:new double[]{.072,.553}) m.cylinder(METAL,new V(x,y,-.253),new V(x,y,-.257),.005,.005,8,true);
        return m.parts();
    }

    /**
     * Growable float buffer that starts at 4096 entries and doubles when full. array returns a
     * copy trimmed to size.
     */
    private static final class Floats {
        float[] values = new float[4096]; int size;
        void add(float value){ if(size==values.length) values=Arrays.copyOf(values,size*2); values[size++]=value; }
        float[] array(){ return Arrays.copyOf(values,size); }
    }

    /**
     * The TreeMap keys buffers by material id, so parts come out in ascending material order
     * whatever order the geometry was added in.
     */
    private static final class Mesh {
        final Map<Integer,Floats> materials=new TreeMap<>();
        List<Part> parts(){ List<Part> out=new ArrayList<>(); materials.forEach((m,f)->out.add(new Part(f.array(),m))); return List.copyOf(out); }
        /**
         * Appends 8 floats per vertex and creates the material's buffer on first use.
         */
        void vertex(int material, V p, V n, double u, double v){ Floats f=materials.computeIfAbsent(material,x->new Floats()); f.add((float)p.x); f.add((float)p.y); f.add((float)p.z); f.add((float)n.x); f.add((float)n.y); f.add((float)n.z); f.add((float)u); f.add((float)v); }
        /**
         * The face normal comes from (b-a)×(c-a), so the counterclockwise order of a,b,c decides
         * the side the triangle faces. Zero-area triangles are dropped.
         */
        void tri(int material,V a,V b,V c){V ab=b.sub(a),ac=c.sub(a),n=ab.cross(ac);if(n.len()<1e-12)return;n=n.unit();triNormals(material,a,b,c,n,n,n);}
        /**
         * Drops degenerate triangles even when normals are supplied. u,v are fixed at
         * (0,0),(1,0),(1,1) for every triangle.
         */
        void triNormals(int material,V a,V b,V c,V na,V nb,V nc){V n=b.sub(a).cross(c.sub(a));if(n.len()<1e-12)return;vertex(material,a,na,0,0);vertex(material,b,nb,1,0);vertex(material,c,nc,1,1);}
        /**
         * Quads split into a-b-c and a-c-d, so the four points must be given in one consistent
         * winding order around the quad.
         */
        void quad(int material,V a,V b,V c,V d){tri(material,a,b,c);tri(material,a,c,d);} void quadNormals(int material,V a,V b,V c,V d,V na,V nb,V nc,V nd){triNormals(material,a,b,c,na,nb,nc);triNormals(material,a,c,d,na,nc,nd);}
        /**
         * The eight corners are indexed with x as bit 0, y as bit 1 and z as bit 2. Each face is
         * wound to face outward only when x0<x1, y0<y1 and z0<z1. The first face, for example,
         * gets normal (0,0,-dx·dy) on the z0 side.
         */
        void box(int material,double x0,double y0,double z0,double x1,double y1,double z1){ V[] p={new V(x0,y0,z0),new V(x1,y0,z0),new V(x1,y1,z0),new V(x0,y1,z0),new V(x0,y0,z1),new V(x1,y0,z1),new V(x1,y1,z1),new V(x0,y1,z1)}; quad(material,p[0],p[3],p[2],p[1]); quad(material,p[4],p[5],p[6],p[7]); quad(material,p[0],p[4],p[7],p[3]); quad(material,p[5],p[1],p[2],p[6]); quad(material,p[3],p[7],p[6],p[2]); quad(material,p[4],p[0],p[1],p[5]); }
        /**
         * Builds a frame around the axis, using +y as helper unless the axis is within about 32°
         * of vertical, then +x. The normals add z*(r0-r1)/len so tapered sides shade correctly.
         * With caps, fan triangles close both ends. Axes shorter than 1e-9 add nothing.
         */
        void cylinder(int material,V a,V b,double r0,double r1,int n,boolean caps){V axis=b.sub(a);double len=axis.len();if(len<1e-9)return;V z=axis.mul(1/len),x=Math.abs(z.y)<.85?new V(0,1,0):new V(1,0,0);x=z.cross(x).unit();V y=z.cross(x).unit();for(int i=0;i<n;i++){double ta=i*Math.PI*2/n,tb=(i+1)*Math.PI*2/n;V ra=x.mul(Math.cos(ta)).add(y.mul(Math.sin(ta)));V rb=x.mul(Math.cos(tb)).add(y.mul(Math.sin(tb)));V a0=a.add(ra.mul(r0)),a1=a.add(rb.mul(r0)),b0=b.add(ra.mul(r1)),b1=b.add(rb.mul(r1));V na=ra.add(z.mul((r0-r1)/len)).unit(),nb=rb.add(z.mul((r0-r1)/len)).unit();quadNormals(material,a0,a1,b1,b0,na,nb,nb,na);if(caps){tri(material,a,a1,a0);tri(material,b,b0,b1);}}}
        /**
         * Polar angle runs from 0 (+y) to π. At both poles two corners of each quad coincide, and
         * triNormals drops the degenerate half.
         */
        void sphere(int material,V c,double r,int lat,int lon){for(int i=0;i<lat;i++)for(int j=0;j<lon;j++){double a0=i*Math.PI/lat,a1=(i+1)*Math.PI/lat,o0=j*Math.PI*2/lon,o1=(j+1)*Math.PI*2/lon;V n00=sphereNormal(a0,o0),n10=sphereNormal(a1,o0),n11=sphereNormal(a1,o1),n01=sphereNormal(a0,o1);quadNormals(material,c.add(n00.mul(r)),c.add(n01.mul(r)),c.add(n11.mul(r)),c.add(n10.mul(r)),n00,n01,n11,n10);}}
        V sphereNormal(double polar,double azimuth){return new V(Math.sin(polar)*Math.cos(azimuth),Math.cos(polar),Math.sin(polar)*Math.sin(azimuth));}
        /**
         * Always uses LEAF, whatever the caller's part. The flat triangle is emitted in both
         * windings so it is visible from either side. Its width runs along d crossed with a
         * yaw-dependent vector, and if they are parallel, unit falls back to (0,1,0).
         */
        void needle(V a,V b,double width,double yaw){V d=b.sub(a).unit();V t=d.cross(new V(Math.sin(yaw),1,Math.cos(yaw))).unit();V side=t.mul(width*.5);V x=a.add(side),y=a.sub(side);tri(LEAF,x,y,b);tri(LEAF,y,x,b);}
        // A sprig of needles fanned around the axis from a to b.
        void foliageSpray(V a,V b,double width,double height,double yaw,boolean detailed){V axis=b.sub(a),z=axis.unit(),x=z.cross(new V(0,1,0)).unit(),y=z.cross(x).unit();int segments=detailed?32:8;for(int i=0;i<segments;i++){double t=(i+.35)/segments,angle=i*2.3999632297+yaw;double nose=.70+.30*Math.sin(t*Math.PI);double stagger=.75+.25*Math.sin(i*4.37+yaw);V lateral=x.mul(Math.cos(angle)*width*2.0).add(y.mul(Math.sin(angle)*height*1.5));V p0=a.add(axis.mul(t));V p1=p0.add(lateral.mul(nose*stagger)).add(z.mul(.020+.027*t));needle(p0,p1,detailed?.0090:.0240,angle+yaw);}}
        /**
         * start and end must have the same length, with point i of one loop joined to point i of
         * the other and the last point wrapping to the first.
         */
        void loft(int material,V[] start,V[] end) {
            for (int i=0;i<start.length;i++) { int j=(i+1)%start.length; quad(material,start[i],start[j],end[j],end[i]); }
        }
        /**
         * Same index pairing as loft, but joining an outer and an inner loop lying in one plane.
         */
        void ring(int material,V[] outerLoop,V[] innerLoop) { for (int i=0;i<outerLoop.length;i++){int j=(i+1)%outerLoop.length; quad(material,outerLoop[i],innerLoop[i],innerLoop[j],outerLoop[j]);} }
        /**
         * Fans triangles from the average of the loop's points. reverse flips the winding and so
         * the side the cap faces.
         */
        void cap(int material,V[] loop,boolean reverse){V midpoint=new V(0,0,0);for(V p:loop)midpoint=midpoint.add(p);midpoint=midpoint.mul(1.0/loop.length);for(int i=0;i<loop.length;i++){int j=(i+1)%loop.length;if(reverse)tri(material,midpoint,loop[j],loop[i]);else tri(material,midpoint,loop[i],loop[j]);}}
    }
}
