precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform vec2 resolution;
const vec3 LUMA = vec3(0.299, 0.587, 0.114);
void main() {
    vec2 texel = 1.0 / resolution;
    vec3 before = texture2D(sTexture, vTextureCoord - texel).rgb;
    vec3 after = texture2D(sTexture, vTextureCoord + texel).rgb;
    float relief = 0.5 + dot(after - before, LUMA) * 2.0;
    gl_FragColor = vec4(vec3(relief), 1.0);
}
