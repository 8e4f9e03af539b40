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
// Binoculars at night: green picture, new grain every frame (time counts frames), two round
// eyepieces.
void main() {
    float l = dot(texture2D(sTexture, vTextureCoord).rgb, LUMA);
    float grain = hash(vTextureCoord * resolution + mod(time, 1000.0)) * 0.3;
    vec3 color = vec3(0.2, 1.0, 0.3) * (l * 1.4 + grain);
    vec2 p = (vTextureCoord - 0.5) * vec2(resolution.x / resolution.y, 1.0);
    float eye = min(length(p - vec2(-0.2, 0.0)), length(p + vec2(-0.2, 0.0)));
    color *= 1.0 - smoothstep(0.28, 0.3, eye);
    gl_FragColor = vec4(color, 1.0);
}
