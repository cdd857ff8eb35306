#version 330 core
// Depth-only pass for the light cube maps: same placement rules as imported.vert.
layout(location = 0) in vec3 aPosition;
layout(location = 2) in vec2 aUv;
layout(location = 3) in vec4 aJoints;
layout(location = 4) in vec4 aWeights;

uniform mat4 uVP;
uniform mat4 uModel;
uniform int uAnimated;
uniform int uSkinned;
uniform mat4 uJoints[96];

out vec2 vUv;

void main() {
    vec4 position = vec4(aPosition, 1.0);
    if (uSkinned == 1) {
        position = (aWeights.x * uJoints[int(aJoints.x)] + aWeights.y * uJoints[int(aJoints.y)]
                  + aWeights.z * uJoints[int(aJoints.z)] + aWeights.w * uJoints[int(aJoints.w)]) * position;
    }
    if (uAnimated == 1) position = uModel * position;
    vUv = aUv;
    gl_Position = uVP * position;
}
