precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform vec2 resolution;
// Skin smoothing: blends with a blur where the neighbourhood is even, keeps edges.
void main() {
    vec2 texel = 3.0 / resolution;
    vec3 color = texture2D(sTexture, vTextureCoord).rgb;
    vec3 blur = vec3(0.0);
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) {
            blur += texture2D(sTexture, vTextureCoord + vec2(float(x), float(y)) * texel).rgb;
        }
    }
    blur /= 9.0;
    float even = 1.0 - smoothstep(0.05, 0.2, length(blur - color));
    gl_FragColor = vec4(mix(color, blur, 0.8 * even) * 1.05, 1.0);
}
