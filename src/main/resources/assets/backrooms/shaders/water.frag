#version 330 core
// Water surface: the mirrored scene (uReflect 1, the nearest water below the eye) or the water's
// own dim colour (every other water, and water seen from below), drawn from the same screen
// position, mixed over a dark body colour by a Schlick fresnel term, with a small moving ripple
// in the lookup and the rings of the players' ripples. uRingsOnly 1 draws the rings alone, over
// the built-in world's own water.
in vec3 vWorld;

uniform sampler2D uReflection;
uniform vec2 uViewport;
uniform vec3 uEye;
uniform float uTime;
uniform int uReflect;
uniform int uRingsOnly;
uniform int uRippleCount;
uniform vec4 uRipples[16];  // x, z, age in seconds, strength already faded by age

out vec4 fragColor;

// A short wave train around each ring, which spreads at 0.6 per second; positive on crests.
float rings() {
    float sum = 0.0;
    for (int i = 0; i < uRippleCount; i++) {
        float d = distance(vWorld.xz, uRipples[i].xy) - uRipples[i].z * 0.6;
        sum += uRipples[i].w * sin(d * 40.0) * exp(-d * d * 60.0);
    }
    return sum;
}

void main() {
    float ring = rings();
    if (uRingsOnly == 1) {
        fragColor = vec4(0.75, 0.85, 0.85, clamp(ring, 0.0, 1.0) * 0.5);
        return;
    }
    vec2 screen = gl_FragCoord.xy / uViewport;
    vec2 ripple = vec2(sin(vWorld.x * 3.1 + uTime * 1.7) + sin(vWorld.z * 2.3 - uTime * 1.3),
                       cos(vWorld.z * 2.9 + uTime * 1.5) + cos(vWorld.x * 1.9 - uTime * 1.1)) * 0.0025 + ring * 0.012;
    vec3 reflection = uReflect == 1 ? texture(uReflection, clamp(screen + ripple, 0.001, 0.999)).rgb : vec3(0.05, 0.075, 0.08);
    vec3 view = normalize(uEye - vWorld);
    float fresnel = 0.02 + 0.98 * pow(1.0 - clamp(abs(view.y), 0.0, 1.0), 5.0);
    vec3 body = vec3(0.02, 0.05, 0.055);
    vec3 color = mix(body, reflection, clamp(0.35 + fresnel, 0.0, 1.0)) + max(ring, 0.0) * 0.3;
    fragColor = vec4(color, min(1.0, 0.55 + 0.4 * fresnel + max(ring, 0.0) * 0.2));
}
