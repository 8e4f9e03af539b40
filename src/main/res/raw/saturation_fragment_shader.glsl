precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
const vec3 LUMA = vec3(0.299, 0.587, 0.114);
uniform float saturation;
void main() {
    vec4 color = texture2D(sTexture, vTextureCoord);
    vec3 grey = vec3(dot(color.rgb, LUMA));
    gl_FragColor = vec4(mix(grey, color.rgb, saturation), color.a);
}
