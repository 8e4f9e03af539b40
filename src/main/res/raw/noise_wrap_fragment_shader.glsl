precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}
float noise(vec2 p) {
    vec2 i = floor(p);
    vec2 f = fract(p);
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i), hash(i + vec2(1.0, 0.0)), f.x),
            mix(hash(i + vec2(0.0, 1.0)), hash(i + vec2(1.0, 1.0)), f.x), f.y);
}
// The picture is displaced by smooth noise.
void main() {
    vec2 p = vTextureCoord * 8.0;
    vec2 offset = vec2(noise(p), noise(p + vec2(5.2, 1.3))) - 0.5;
    gl_FragColor = texture2D(sTexture, vTextureCoord + offset * 0.05);
}
