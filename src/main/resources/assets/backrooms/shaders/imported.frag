#version 330 core
// Forward shading for imported maps: up to 24 selected lights with cube shadow maps, the
// flashlight, glTF-style materials, emission and distance fog.
in vec3 vWorld;
in vec3 vNormal;
in vec2 vUv;
in float vOcclusion;

uniform vec3 uEye;
uniform vec3 uForward;
uniform vec3 uFlashEye;
uniform vec3 uFlashForward;
uniform int uGltfMaterial;
uniform int uModelAOEnabled;
uniform int uClipWater;
uniform float uWaterHeight;

uniform sampler2D uAlbedo;
uniform sampler2D uNormal;
uniform sampler2D uPacked;
uniform sampler2D uEmission;
// Raw depth of the light cube faces: layer slot*6 + face, faces +X,-X,+Y,-Y,+Z,-Z.
uniform sampler2DArray uLightDepth;
// Six faces around the light that best lights the dynamic actors.
uniform sampler2DArray uActorDepth;
uniform int uActorShadowEnabled;
uniform int uActorShadowLight;

uniform int uLightCount;
uniform vec4 uLightPosition[24];   // xyz, radius
uniform vec4 uLightColor[24];      // rgb, intensity
uniform vec4 uLightDirection[24];  // xyz, cone cosine (-1 omni)
uniform int uShadowLayer[24];      // first layer, -2 pending, -1 none

uniform int uFlashlight;
uniform int uQuality;
uniform float uBrightness;
uniform float uFog;

uniform vec4 uTint;
uniform float uCutoff;
uniform float uRoughness;
uniform float uMetallic;
uniform int uHasNormal;
uniform int uHasPacked;
uniform int uHasEmission;
uniform vec3 uEmissionColor;

out vec4 fragColor;

const float NEAR = 0.05;
const vec3 FACES[6] = vec3[6](vec3(1, 0, 0), vec3(-1, 0, 0), vec3(0, 1, 0), vec3(0, -1, 0), vec3(0, 0, 1), vec3(0, 0, -1));

vec3 linear(vec3 c) { return pow(c, vec3(2.2)); }

// Visibility of a point from a light through a cube of depth faces built like the renderer's
// (90 degree frustum, near 0.05, far = radius, lookAt up (0,0,1) on the Y faces, else (0,1,0)).
float cubeShadow(sampler2DArray atlas, int firstLayer, vec3 toPoint, float far) {
    vec3 a = abs(toPoint);
    int face = a.x >= a.y && a.x >= a.z ? (toPoint.x > 0.0 ? 0 : 1)
             : a.y >= a.z ? (toPoint.y > 0.0 ? 2 : 3) : (toPoint.z > 0.0 ? 4 : 5);
    vec3 f = FACES[face];
    vec3 s = normalize(cross(f, abs(f.y) > 0.95 ? vec3(0, 0, 1) : vec3(0, 1, 0)));
    vec3 u = cross(s, f);
    float d = dot(f, toPoint);
    vec2 uv = vec2(dot(s, toPoint), dot(u, toPoint)) / d * 0.5 + 0.5;
    float bias = 0.03 + d * 0.012;
    vec2 texel = 1.0 / vec2(textureSize(atlas, 0).xy);
    int taps = uQuality >= 3 ? 2 : 1;
    float lit = 0.0, count = 0.0;
    for (int x = 0; x < taps; x++) for (int y = 0; y < taps; y++) {
        vec2 offset = taps == 1 ? vec2(0.0) : (vec2(x, y) - 0.5) * texel;
        float ndc = texture(atlas, vec3(clamp(uv + offset, texel * 0.5, 1.0 - texel * 0.5), float(firstLayer + face))).r * 2.0 - 1.0;
        float stored = 2.0 * far * NEAR / (far + NEAR - ndc * (far - NEAR));
        lit += d - bias <= stored ? 1.0 : 0.0;
        count += 1.0;
    }
    return lit / count;
}

vec3 perturb(vec3 n, vec3 tangentNormal) {
    vec3 dp1 = dFdx(vWorld), dp2 = dFdy(vWorld);
    vec2 duv1 = dFdx(vUv), duv2 = dFdy(vUv);
    vec3 dp2perp = cross(dp2, n), dp1perp = cross(n, dp1);
    vec3 t = dp2perp * duv1.x + dp1perp * duv2.x;
    vec3 b = dp2perp * duv1.y + dp1perp * duv2.y;
    float scale = max(dot(t, t), dot(b, b));
    if (scale < 1e-14) return n;
    return normalize(mat3(t * inversesqrt(scale), b * inversesqrt(scale), n) * tangentNormal);
}

vec3 shade(vec3 radiance, vec3 l, vec3 n, vec3 v, vec3 diffuse, vec3 f0, float roughness) {
    float nl = max(dot(n, l), 0.0);
    vec3 h = normalize(l + v);
    float shininess = clamp(2.0 / max(roughness * roughness * roughness * roughness, 1e-4) - 2.0, 1.0, 2048.0);
    vec3 fresnel = f0 + (1.0 - f0) * pow(clamp(1.0 - dot(h, v), 0.0, 1.0), 5.0);
    vec3 specular = fresnel * pow(max(dot(n, h), 0.0), shininess) * (shininess + 8.0) / 25.13;
    // A small unconditioned share stands in for light bounced off nearby surfaces.
    return radiance * (diffuse * (nl + 0.08) + specular * nl);
}

void main() {
    if (uClipWater == 1 && vWorld.y < uWaterHeight) discard;
    vec4 albedo = texture(uAlbedo, vUv) * uTint;
    if (albedo.a < uCutoff) discard;
    vec3 base = linear(albedo.rgb);
    vec3 v = normalize(uEye - vWorld);
    vec3 n = normalize(vNormal);
    if (dot(n, v) < 0.0) n = -n;
    if (uHasNormal == 1 && uQuality > 0) n = perturb(n, texture(uNormal, vUv).xyz * 2.0 - 1.0);
    float roughness = uRoughness, metallic = uMetallic;
    if (uHasPacked == 1) {
        // glTF keeps roughness in green and metal in blue; map textures keep metal in red.
        vec4 packedMap = texture(uPacked, vUv);
        roughness *= packedMap.g;
        metallic *= uGltfMaterial == 1 ? packedMap.b : packedMap.r;
    }
    roughness = clamp(roughness, 0.04, 1.0);
    vec3 diffuse = base * (1.0 - metallic);
    vec3 f0 = mix(vec3(0.04), base, metallic);
    float occlusion = uModelAOEnabled == 1 ? vOcclusion : 1.0;

    vec3 color = base * 0.015;
    for (int i = 0; i < uLightCount; i++) {
        vec3 toLight = uLightPosition[i].xyz - vWorld;
        float distance = length(toLight), radius = uLightPosition[i].w;
        if (distance >= radius || uShadowLayer[i] == -2) continue;
        vec3 l = toLight / max(distance, 1e-4);
        float falloff = 1.0 - distance / radius;
        float attenuation = falloff * falloff;
        float cone = uLightDirection[i].w;
        if (cone > -0.99) attenuation *= smoothstep(cone, min(0.9999, cone + 0.075), dot(-l, normalize(uLightDirection[i].xyz)));
        if (attenuation <= 0.0) continue;
        vec3 toPoint = vWorld + n * (0.02 + distance * 0.004) - uLightPosition[i].xyz;
        if (uShadowLayer[i] >= 0) attenuation *= cubeShadow(uLightDepth, uShadowLayer[i], toPoint, radius);
        if (uActorShadowEnabled == 1 && i == uActorShadowLight) attenuation *= cubeShadow(uActorDepth, 0, toPoint, radius);
        color += shade(linear(uLightColor[i].rgb) * uLightColor[i].w * attenuation, l, n, v, diffuse, f0, roughness);
    }
    if (uFlashlight == 1) {
        vec3 toLight = uFlashEye - vWorld;
        float distance = length(toLight);
        vec3 l = toLight / max(distance, 1e-4);
        float spot = smoothstep(0.86, 0.96, dot(-l, normalize(uFlashForward)));
        color += shade(vec3(1.0, 0.93, 0.8) * 2.2 * spot / (1.0 + distance * distance * 0.09), l, n, v, diffuse, f0, roughness);
    }
    color *= occlusion;
    vec3 emission = uEmissionColor;
    if (uHasEmission == 1) emission *= linear(texture(uEmission, vUv).rgb);
    color += emission;

    float distance = length(uEye - vWorld);
    color = mix(vec3(0.004, 0.0035, 0.003), color * uBrightness, exp(-distance * distance * uFog * 0.5));
    color = clamp(color * (2.51 * color + 0.03) / (color * (2.43 * color + 0.59) + 0.14), 0.0, 1.0);
    fragColor = vec4(pow(color, vec3(1.0 / 2.2)), albedo.a);
}
