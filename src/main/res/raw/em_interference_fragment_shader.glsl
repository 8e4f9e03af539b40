#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform vec2 resolution;
uniform float time;
float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}
// Interference: horizontal bands jump sideways, with noise and a rolling bright line.
void main() {
    vec2 uv = vTextureCoord;
    float jump = hash(vec2(floor(uv.y * 20.0), floor(time * 10.0)));
    uv.x += (jump - 0.5) * 0.06 * step(0.75, jump);
    vec3 color = texture2D(sTexture, uv).rgb;
    color += (hash(uv * resolution + time) - 0.5) * 0.15;
    color += 0.15 * smoothstep(0.98, 1.0, sin(uv.y * 3.0 - time * 2.0));
    gl_FragColor = vec4(color, 1.0);
}
