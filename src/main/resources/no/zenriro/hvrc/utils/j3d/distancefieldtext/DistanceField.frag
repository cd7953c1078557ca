#version 120
// Distance field text: the atlas alpha holds the distance to the glyph edge, 0.5 being the edge.
uniform sampler2D u_texture;
uniform vec4 u_color;
uniform vec4 u_outline_color;
uniform int u_outline;
uniform float u_outline_width;
uniform int u_soft_edges;
uniform float u_outer_edge_threshold;
uniform float u_outer_smooth_percentage;
uniform float u_inner_smooth_percentage;
uniform int u_soften_outline;
uniform int u_adaptive_filtering;
varying vec2 v_uv;

void main() {
    float d = texture2D(u_texture, v_uv).a;
    float w = u_adaptive_filtering == 1 ? max(fwidth(d), 0.001) : 0.02;
    float edge = u_outer_edge_threshold;
    float outer = u_outline == 1 ? edge - u_outline_width : edge;
    float outerSoft = u_soft_edges == 1 ? max(w, u_outer_smooth_percentage * outer) : w;
    float alpha = smoothstep(outer - outerSoft, outer + outerSoft, d);
    vec4 c = u_color;
    if (u_outline == 1) {
        float innerSoft = u_soften_outline == 1 ? max(w, u_inner_smooth_percentage * edge) : w;
        c = mix(u_outline_color, u_color, smoothstep(edge - innerSoft, edge + innerSoft, d));
    }
    gl_FragColor = vec4(c.rgb, c.a * alpha);
}
