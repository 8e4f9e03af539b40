#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform vec2 resolution;
uniform float time;
const vec3 LUMA = vec3(0.299, 0.587, 0.114);
float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}
// Night vision: bright green, grain, scanlines and a dark rim.
void main() {
    float l = dot(texture2D(sTexture, vTextureCoord).rgb, LUMA);
    float grain = hash(vTextureCoord * resolution + fract(time)) * 0.25;
    vec3 color = vec3(0.1, 0.95, 0.2) * (l * 1.6 + grain);
    color *= 0.9 + 0.1 * sin(vTextureCoord.y * resolution.y * 2.0);
    color *= 1.0 - smoothstep(0.4, 0.75, length(vTextureCoord - 0.5));
    gl_FragColor = vec4(color, 1.0);
}
