#version 120
// Passes the glyph atlas coordinates on to the fragment shader.
varying vec2 v_uv;

void main() {
    v_uv = gl_MultiTexCoord0.st;
    gl_FrontColor = gl_Color;
    gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;
}
