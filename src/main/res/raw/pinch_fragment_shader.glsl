precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
// Pinch: the picture is pulled towards the centre.
void main() {
    vec2 p = vTextureCoord * 2.0 - 1.0;
    float r = length(p);
    if (r < 1.0) {
        p *= 1.0 + 0.6 * (1.0 - r);
    }
    vec2 uv = p * 0.5 + 0.5;
    if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) {
        gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);
    } else {
        gl_FragColor = texture2D(sTexture, uv);
    }
}
