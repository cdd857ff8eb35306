#version 330 core
// A flat water surface given in world space.
layout(location = 0) in vec3 aPosition;

uniform mat4 uVP;

out vec3 vWorld;

void main() {
    vWorld = aPosition;
    gl_Position = uVP * vec4(aPosition, 1.0);
}
