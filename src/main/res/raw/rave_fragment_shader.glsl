#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform vec2 resolution;
uniform float time;
// Rave: the hues turn round and the light strobes.
void main() {
    vec3 color = texture2D(sTexture, vTextureCoord).rgb;
    vec3 axis = vec3(0.57735);
    float angle = time * 2.0;
    color = color * cos(angle) + cross(axis, color) * sin(angle) + axis * dot(axis, color) * (1.0 - cos(angle));
    color *= 0.8 + 0.3 * step(0.5, fract(time * 2.0));
    gl_FragColor = vec4(color, 1.0);
}
