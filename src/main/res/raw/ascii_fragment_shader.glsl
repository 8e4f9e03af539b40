precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform vec2 resolution;
const vec3 LUMA = vec3(0.299, 0.587, 0.114);
// 8 px cells, each a glyph chosen by the cell's brightness: space . - + #
const float CELL = 8.0;
float bar(vec2 p, vec2 size) {
    return step(abs(p.x), size.x) * step(abs(p.y), size.y);
}
void main() {
    vec2 pixel = vTextureCoord * resolution;
    vec2 cell = floor(pixel / CELL);
    vec2 p = fract(pixel / CELL) - 0.5;
    vec3 color = texture2D(sTexture, (cell + 0.5) * CELL / resolution).rgb;
    float l = dot(color, LUMA);
    float horizontal = bar(p, vec2(0.35, 0.08));
    float vertical = bar(p, vec2(0.08, 0.35));
    float glyph = 0.0;
    if (l > 0.8) {
        glyph = max(max(bar(p - vec2(0.0, 0.15), vec2(0.35, 0.06)), bar(p + vec2(0.0, 0.15), vec2(0.35, 0.06))),
                max(bar(p - vec2(0.15, 0.0), vec2(0.06, 0.35)), bar(p + vec2(0.15, 0.0), vec2(0.06, 0.35))));
    } else if (l > 0.6) {
        glyph = max(horizontal, vertical);
    } else if (l > 0.4) {
        glyph = horizontal;
    } else if (l > 0.2) {
        glyph = step(length(p), 0.12);
    }
    gl_FragColor = vec4(color * glyph, 1.0);
}
