precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform vec2 resolution;
const vec3 LUMA = vec3(0.299, 0.587, 0.114);
// Black and white: ink outlines, black shadows, dotted screentone midtones.
void main() {
    vec2 texel = 1.0 / resolution;
    vec2 pixel = vTextureCoord * resolution;
    float l = dot(texture2D(sTexture, vTextureCoord).rgb, LUMA);
    float dx = dot(texture2D(sTexture, vTextureCoord + vec2(texel.x, 0.0)).rgb, LUMA) - l;
    float dy = dot(texture2D(sTexture, vTextureCoord + vec2(0.0, texel.y)).rgb, LUMA) - l;
    float tone = l > 0.7 ? 1.0 : l < 0.25 ? 0.0 : step(0.3, length(fract(pixel / 6.0) - 0.5));
    if (length(vec2(dx, dy)) > 0.1) {
        tone = 0.0;
    }
    gl_FragColor = vec4(vec3(tone), 1.0);
}
