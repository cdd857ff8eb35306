#version 330 core
// Forward shading for the built-in voxel world: the material texture arrays (or a plain texture,
// or a flat tint), the world's lights (baked per vertex on chunks and lightmapped details, else
// the nearest ones), the flashlight, emission and distance fog.
in vec3 vWorld;
in vec3 vNormal;
in vec2 vUv;
in vec4 vLightmap;

uniform vec3 uEye;
uniform vec3 uFlashEye;
uniform vec3 uFlashForward;
uniform int uFlashlight;
uniform int uQuality;
uniform float uBrightness;
uniform float uFog;

// MaterialTextures layers: wall, carpet, ceiling, wood, concrete, stone, tile, ivory_vinyl.
uniform sampler2DArray uMaterialAlbedo;
uniform sampler2DArray uMaterialNormal;
uniform sampler2DArray uMaterialRoughness;
uniform sampler2D uTexture;
uniform int uLayer;        // material layer, -1 for none
uniform int uTextured;     // 1 samples uTexture for the albedo
uniform float uUvScale;

uniform vec4 uTint;
uniform vec3 uEmissionColor;
uniform float uRoughness;
uniform float uMetallic;
uniform float uCutoff;

uniform int uLightCount;
uniform vec4 uLightPosition[24];  // xyz, radius
uniform vec4 uLightColor[24];     // rgb, intensity

// Clark's shadow from one of the lights above (-1 none): a perspective depth map with hardware compare.
uniform sampler2DShadow uActorShadow;
uniform mat4 uActorShadowVP;
uniform int uActorShadowLight;
uniform float uActorShadowFade;

out vec4 fragColor;

vec3 linear(vec3 c) { return pow(c, vec3(2.2)); }

vec3 perturb(vec3 n, vec2 uv, vec3 tangentNormal) {
    vec3 dp1 = dFdx(vWorld), dp2 = dFdy(vWorld);
    vec2 duv1 = dFdx(uv), duv2 = dFdy(uv);
    vec3 dp2perp = cross(dp2, n), dp1perp = cross(n, dp1);
    vec3 t = dp2perp * duv1.x + dp1perp * duv2.x;
    vec3 b = dp2perp * duv1.y + dp1perp * duv2.y;
    float scale = max(dot(t, t), dot(b, b));
    if (scale < 1e-14) return n;
    return normalize(mat3(t * inversesqrt(scale), b * inversesqrt(scale), n) * tangentNormal);
}

float actorShadow(vec3 n) {
    vec4 p = uActorShadowVP * vec4(vWorld + n * 0.02, 1.0);
    if (p.w <= 0.0) return 1.0;
    vec3 c = p.xyz / p.w * 0.5 + 0.5;
    // Outside the cone, or nearer than the actor's bound, nothing casts; past the far plane the
    // receiver is behind whatever was drawn.
    if (any(lessThan(c, vec3(0.0))) || any(greaterThan(c.xy, vec2(1.0)))) return 1.0;
    return mix(1.0, texture(uActorShadow, vec3(c.xy, min(c.z, 1.0) - 0.0005)), uActorShadowFade);
}

vec3 shade(vec3 radiance, vec3 l, vec3 n, vec3 v, vec3 diffuse, vec3 f0, float roughness) {
    float nl = max(dot(n, l), 0.0);
    vec3 h = normalize(l + v);
    float shininess = clamp(2.0 / max(roughness * roughness * roughness * roughness, 1e-4) - 2.0, 1.0, 2048.0);
    vec3 fresnel = f0 + (1.0 - f0) * pow(clamp(1.0 - dot(h, v), 0.0, 1.0), 5.0);
    vec3 specular = fresnel * pow(max(dot(n, h), 0.0), shininess) * (shininess + 8.0) / 25.13;
    // A small unconditioned share stands in for light bounced off nearby surfaces.
    return radiance * (diffuse * (nl + 0.12) + specular * nl);
}

void main() {
    vec2 uv = vUv * uUvScale;
    vec4 albedo = uTint;
    float roughness = uRoughness;
    vec3 v = normalize(uEye - vWorld);
    vec3 n = normalize(vNormal);
    if (dot(n, v) < 0.0) n = -n;
    if (uTextured == 1) albedo *= texture(uTexture, uv);
    else if (uLayer >= 0) {
        albedo *= texture(uMaterialAlbedo, vec3(uv, float(uLayer)));
        roughness = texture(uMaterialRoughness, vec3(uv, float(uLayer))).r;
        if (uQuality > 0) n = perturb(n, uv, texture(uMaterialNormal, vec3(uv, float(uLayer))).xyz * 2.0 - 1.0);
    }
    if (albedo.a < uCutoff) discard;
    vec3 base = linear(albedo.rgb);
    roughness = clamp(roughness, 0.04, 1.0);
    vec3 diffuse = base * (1.0 - uMetallic);
    vec3 f0 = mix(vec3(0.04), base, uMetallic);

    vec3 color = base * 0.02, baked = diffuse * vLightmap.rgb;
    for (int i = 0; i < uLightCount; i++) {
        // A baked surface holds every light already (occluded); of the forward ones it keeps only Clark's shadow.
        if (vLightmap.w < 0.5 && i != uActorShadowLight) continue;
        vec3 toLight = uLightPosition[i].xyz - vWorld;
        float distance = length(toLight), radius = uLightPosition[i].w;
        if (distance >= radius) continue;
        float falloff = 1.0 - distance / radius;
        float lit = i == uActorShadowLight ? actorShadow(n) : 1.0;
        vec3 radiance = linear(uLightColor[i].rgb) * uLightColor[i].w * falloff * falloff, l = toLight / max(distance, 1e-4);
        color += vLightmap.w * shade(radiance * lit, l, n, v, diffuse, f0, roughness);
        // Clark's shadow takes his light's diffuse share back off the bake, never more than it holds.
        if (i == uActorShadowLight) baked -= (1.0 - vLightmap.w) * min(radiance * diffuse * (max(dot(n, l), 0.0) + 0.12) * (1.0 - lit), baked);
    }
    color += baked;
    if (uFlashlight == 1) {
        vec3 toLight = uFlashEye - vWorld;
        float distance = length(toLight);
        vec3 l = toLight / max(distance, 1e-4);
        float spot = smoothstep(0.86, 0.96, dot(-l, normalize(uFlashForward)));
        color += shade(vec3(1.0, 0.93, 0.8) * 2.2 * spot / (1.0 + distance * distance * 0.09), l, n, v, diffuse, f0, roughness);
    }
    color += uEmissionColor;

    float distance = length(uEye - vWorld);
    color = mix(vec3(0.004, 0.0035, 0.003), color * uBrightness, exp(-distance * distance * uFog * 0.5));
    color = clamp(color * (2.51 * color + 0.03) / (color * (2.43 * color + 0.59) + 0.14), 0.0, 1.0);
    fragColor = vec4(pow(color, vec3(1.0 / 2.2)), albedo.a);
}
