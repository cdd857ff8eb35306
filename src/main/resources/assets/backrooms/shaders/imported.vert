#version 330 core
// Imported map geometry is already in world space (uAnimated 0). Dynamic meshes (uAnimated 1) are
// placed by uModel and, when uSkinned is 1, bent by the joint palette first.
layout(location = 0) in vec3 aPosition;
layout(location = 1) in vec3 aNormal;
layout(location = 2) in vec2 aUv;
layout(location = 3) in vec4 aJoints;
layout(location = 4) in vec4 aWeights;
layout(location = 5) in float aOcclusion;

uniform mat4 uVP;
uniform mat4 uModel;
uniform int uAnimated;
uniform int uSkinned;
uniform mat4 uJoints[96];

out vec3 vWorld;
out vec3 vNormal;
out vec2 vUv;
out float vOcclusion;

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
    vOcclusion = aOcclusion;
    gl_Position = uVP * position;
}
