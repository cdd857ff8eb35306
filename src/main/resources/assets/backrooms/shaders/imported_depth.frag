#version 330 core
// Cutout casters drop texels whose alpha (albedo alpha times uAlpha) is under uCutoff; opaque
// casters use a cutoff of 0 and keep every texel. Depth is written by the fixed pipeline.
in vec2 vUv;

uniform sampler2D uAlbedo;
uniform float uAlpha;
uniform float uCutoff;

void main() {
    if (texture(uAlbedo, vUv).a * uAlpha < uCutoff) discard;
}
