precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
// Barrel distortion: the centre is magnified.
void main() {
    vec2 p = vTextureCoord * 2.0 - 1.0;
    float r = length(p);
    vec2 uv = p * (0.6 + 0.4 * r * r) * 0.5 + 0.5;
    if (r > 1.0) {
        gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);
    } else {
        gl_FragColor = texture2D(sTexture, uv);
    }
}
