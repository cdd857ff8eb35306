#version 330 core
// Water surface: the mirrored scene, drawn from the same screen position, mixed over a dark body
// colour by a Schlick fresnel term, with a small moving ripple in the lookup.
in vec3 vWorld;

uniform sampler2D uReflection;
uniform vec2 uViewport;
uniform vec3 uEye;
uniform float uTime;

out vec4 fragColor;

void main() {
    vec2 screen = gl_FragCoord.xy / uViewport;
    vec2 ripple = vec2(sin(vWorld.x * 3.1 + uTime * 1.7) + sin(vWorld.z * 2.3 - uTime * 1.3),
                       cos(vWorld.z * 2.9 + uTime * 1.5) + cos(vWorld.x * 1.9 - uTime * 1.1)) * 0.0025;
    vec3 reflection = texture(uReflection, clamp(screen + ripple, 0.001, 0.999)).rgb;
    vec3 view = normalize(uEye - vWorld);
    float fresnel = 0.02 + 0.98 * pow(1.0 - clamp(abs(view.y), 0.0, 1.0), 5.0);
    vec3 body = vec3(0.02, 0.05, 0.055);
    fragColor = vec4(mix(body, reflection, clamp(0.35 + fresnel, 0.0, 1.0)), 0.55 + 0.4 * fresnel);
}
