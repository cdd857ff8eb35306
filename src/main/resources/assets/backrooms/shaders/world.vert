#version 330 core
// Voxel chunks and scene details are already in world space (uAnimated 0). Props and actors
// (uAnimated 1) are placed by uModel and, when uSkinned is 1, bent by the joint palette first.
layout(location = 0) in vec3 aPosition;
layout(location = 1) in vec3 aNormal;
layout(location = 2) in vec2 aUv;
layout(location = 3) in vec4 aJoints;
layout(location = 4) in vec4 aWeights;
// Baked light rgb and the forward lights' weight: 0 on baked chunks and details, 1 (the default) elsewhere.
layout(location = 6) in vec4 aLightmap;

uniform mat4 uVP;
uniform mat4 uModel;
uniform int uAnimated;
uniform int uSkinned;
uniform mat4 uJoints[96];

out vec3 vWorld;
out vec3 vNormal;
out vec2 vUv;
out vec4 vLightmap;

void main() {
    vec4 position = vec4(aPosition, 1.0);
    vec3 normal = aNormal;
    if (uSkinned == 1) {
        mat4 skin = aWeights.x * uJoints[int(aJoints.x)] + aWeights.y * uJoints[int(aJoints.y)]
                  + aWeights.z * uJoints[int(aJoints.z)] + aWeights.w * uJoints[int(aJoints.w)];
        position = skin * position;
        normal = mat3(skin) * normal;
    }
    if (uAnimated == 1) {
        position = uModel * position;
        normal = mat3(uModel) * normal;
    }
    vWorld = position.xyz;
    vNormal = normal;
    vUv = aUv;
    vLightmap = aLightmap;
    gl_Position = uVP * position;
}
