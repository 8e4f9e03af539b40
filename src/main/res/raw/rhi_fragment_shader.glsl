#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform vec2 resolution;
uniform float time;
// Rhythm: the picture pulses in and out with a beat, brighter on each pulse.
void main() {
    float beat = abs(sin(time * 3.0));
    vec2 uv = (vTextureCoord - 0.5) * (1.0 - 0.05 * beat) + 0.5;
    vec3 color = texture2D(sTexture, uv).rgb;
    gl_FragColor = vec4(color * (1.0 + 0.2 * beat), 1.0);
}
