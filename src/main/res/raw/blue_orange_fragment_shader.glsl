precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
const vec3 LUMA = vec3(0.299, 0.587, 0.114);
// Teal shadows, orange highlights.
void main() {
    vec4 color = texture2D(sTexture, vTextureCoord);
    float l = dot(color.rgb, LUMA);
    vec3 grade = mix(vec3(0.0, 0.35, 0.45), vec3(1.0, 0.6, 0.25), smoothstep(0.2, 0.8, l));
    gl_FragColor = vec4(mix(color.rgb, grade * (0.5 + l), 0.4), color.a);
}
