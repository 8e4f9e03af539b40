precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform vec2 resolution;
const vec3 LUMA = vec3(0.299, 0.587, 0.114);
// Pop-art halftone: bold colour dots on white, larger where the picture is darker.
const float CELL = 8.0;
void main() {
    vec2 pixel = vTextureCoord * resolution;
    vec2 cell = floor(pixel / CELL);
    vec2 p = fract(pixel / CELL) - 0.5;
    vec3 color = texture2D(sTexture, (cell + 0.5) * CELL / resolution).rgb;
    float radius = 0.5 * sqrt(1.0 - dot(color, LUMA)) + 0.1;
    vec3 bold = floor(color * 2.0 + 0.5) / 2.0;
    gl_FragColor = vec4(length(p) < radius ? bold : vec3(1.0), 1.0);
}
