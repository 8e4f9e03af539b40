#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform vec2 resolution;
uniform float time;
// Red and blue drift apart and back.
void main() {
    vec2 offset = vec2(0.004 + 0.004 * sin(time * 2.0), 0.0);
    float r = texture2D(sTexture, vTextureCoord + offset).r;
    float g = texture2D(sTexture, vTextureCoord).g;
    float b = texture2D(sTexture, vTextureCoord - offset).b;
    gl_FragColor = vec4(r, g, b, 1.0);
}
