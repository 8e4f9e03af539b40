#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform vec2 resolution;
uniform float time;
// Seen through the water of a pool: moving ripples and a blue tint.
void main() {
    vec2 uv = vTextureCoord;
    uv += 0.008 * vec2(sin(uv.y * 30.0 + time * 3.0), cos(uv.x * 30.0 + time * 2.5));
    vec3 color = texture2D(sTexture, uv).rgb;
    gl_FragColor = vec4(color * vec3(0.85, 0.95, 1.1), 1.0);
}
