precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
const vec3 LUMA = vec3(0.299, 0.587, 0.114);
// Pop look: strong colours with a pink tint and lifted shadows.
void main() {
    vec4 color = texture2D(sTexture, vTextureCoord);
    vec3 vivid = mix(vec3(dot(color.rgb, LUMA)), color.rgb, 1.5);
    vec3 pink = vivid * vec3(1.0, 0.75, 0.9) + vec3(0.12, 0.02, 0.08);
    gl_FragColor = vec4(pink, color.a);
}
