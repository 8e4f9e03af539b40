precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
// The left half, mirrored onto the right.
void main() {
    vec2 uv = vTextureCoord;
    if (uv.x > 0.5) {
        uv.x = 1.0 - uv.x;
    }
    gl_FragColor = texture2D(sTexture, uv);
}
