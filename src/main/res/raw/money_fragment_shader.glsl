precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform vec2 resolution;
const vec3 LUMA = vec3(0.299, 0.587, 0.114);
// Banknote engraving: wavy green lines, thicker where the picture is darker.
void main() {
    vec2 pixel = vTextureCoord * resolution;
    float l = dot(texture2D(sTexture, vTextureCoord).rgb, LUMA);
    float wave = 0.5 + 0.5 * sin(pixel.y * 0.8 + 3.0 * sin(pixel.x * 0.03));
    vec3 paper = vec3(0.86, 0.9, 0.8);
    vec3 ink = vec3(0.15, 0.35, 0.2);
    gl_FragColor = vec4(wave < 1.0 - l ? ink : paper, 1.0);
}
