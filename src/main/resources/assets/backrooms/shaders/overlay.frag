#version 330 core
// A flat colour blended over the frame (the damage flash).
uniform vec4 uColor;
out vec4 fragColor;

void main() {
    fragColor = uColor;
}
