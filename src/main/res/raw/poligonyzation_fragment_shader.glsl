precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform vec2 resolution;
// Low-poly mosaic: 24 px squares cut into two triangles, each in the colour of its centroid.
const float CELL = 24.0;
void main() {
    vec2 pixel = vTextureCoord * resolution;
    vec2 cell = floor(pixel / CELL);
    vec2 p = fract(pixel / CELL);
    vec2 centroid = p.x > p.y ? vec2(2.0 / 3.0, 1.0 / 3.0) : vec2(1.0 / 3.0, 2.0 / 3.0);
    gl_FragColor = texture2D(sTexture, (cell + centroid) * CELL / resolution);
}
