#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform vec2 resolution;
uniform float time;
// Old TV: curved screen, scanlines, flicker and dark corners.
void main() {
    vec2 p = vTextureCoord * 2.0 - 1.0;
    p *= 1.0 + 0.08 * dot(p, p);
    vec2 uv = p * 0.5 + 0.5;
    if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) {
        gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);
        return;
    }
    vec3 color = texture2D(sTexture, uv).rgb;
    color *= 0.8 + 0.2 * sin(uv.y * resolution.y * 1.5);
    color *= 0.95 + 0.05 * sin(time * 50.0);
    color *= 1.0 - 0.4 * dot(p, p) * 0.5;
    gl_FragColor = vec4(color, 1.0);
}
