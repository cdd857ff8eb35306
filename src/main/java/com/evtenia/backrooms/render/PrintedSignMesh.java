/*
 * Builds a 1 × 1 plate .008 thick, centered on the origin, as 36 unindexed vertices of 8 floats
 * each: position, face normal and UV, with each face split into triangles from corners 0-1-2 and
 * 0-2-3.
 */
package com.evtenia.backrooms.render;

public final class PrintedSignMesh {
    private PrintedSignMesh() {}
    public static float[] vertices() {
        float t=0.004f; float[][] p={{-.5f,-.5f,-t},{.5f,-.5f,-t},{.5f,.5f,-t},{-.5f,.5f,-t},
        {-.5f,-.5f,t},{.5f,-.5f,t},{.5f,.5f,t},{-.5f,.5f,t}};
        int[][] f={{2,1,0,3},{7,4,5,6},{3,0,4,7},{6,5,1,2},{3,7,6,2},{1,5,4,0}};
        float[][] n={{0,0,-1},{0,0,1},{-1,0,0},{1,0,0},{0,1,0},{0,-1,0}};
        // 48 floats per face: 6 vertices × 8.
        float[][] uv={{0,0},{0,1},{1,1},{1,0}}; float[] out=new float[48*6]; int o=0;
        // Only the two large faces get the full texture; edges sample a single texel
        for(int face=0;face<6;face++) for(int v:new int[]{0,1,2,0,2,3}){float[] pos=p[f[face][v]];
        out[o++]=pos[0];out[o++]=pos[1];out[o++]=pos[2];out[o++]=n[face][0];out[o++]=n[face][1];out[o++]=n[face][2];
        out[o++]=face<2?uv[v][0]:.005f;out[o++]=face<2?uv[v][1]:.005f;} return out; }
}
