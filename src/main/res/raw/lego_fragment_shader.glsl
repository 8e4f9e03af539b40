precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform vec2 resolution;
// 16 px bricks in the colour of their centre, each with a darker edge and a lit stud.
const float BRICK = 16.0;
void main() {
    vec2 pixel = vTextureCoord * resolution;
    vec2 cell = floor(pixel / BRICK);
    vec2 p = fract(pixel / BRICK) - 0.5;
    vec3 color = texture2D(sTexture, (cell + 0.5) * BRICK / resolution).rgb;
    color *= 1.0 - 0.25 * step(0.42, max(abs(p.x), abs(p.y)));
    float stud = length(p);
    if (stud < 0.3) {
        color *= 1.0 + 0.8 * (p.y - p.x) * step(0.22, stud);
    }
    gl_FragColor = vec4(color, 1.0);
}
