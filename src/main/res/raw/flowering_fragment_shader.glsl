#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform vec2 resolution;
uniform float time;
// Blooming: petals ripple around the centre and the light glows.
void main() {
    vec2 p = vTextureCoord - 0.5;
    float angle = atan(p.y, p.x);
    float r = length(p) * (1.0 + 0.06 * sin(angle * 6.0 + time * 2.0));
    vec2 uv = 0.5 + r * vec2(cos(angle), sin(angle));
    vec3 color = texture2D(sTexture, uv).rgb;
    vec3 glow = smoothstep(0.5, 1.0, color) * (0.3 + 0.2 * sin(time));
    gl_FragColor = vec4(color + glow, 1.0);
}
