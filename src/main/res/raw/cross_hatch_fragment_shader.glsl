precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform vec2 resolution;
const vec3 LUMA = vec3(0.299, 0.587, 0.114);
// Darker areas get more diagonal hatch lines.
const float SPACING = 10.0;
void main() {
    vec2 pixel = vTextureCoord * resolution;
    float l = dot(texture2D(sTexture, vTextureCoord).rgb, LUMA);
    float ink = 0.0;
    if (l < 0.8 && mod(pixel.x + pixel.y, SPACING) < 1.0) ink = 1.0;
    if (l < 0.6 && mod(pixel.x - pixel.y, SPACING) < 1.0) ink = 1.0;
    if (l < 0.4 && mod(pixel.x + pixel.y - SPACING * 0.5, SPACING) < 1.0) ink = 1.0;
    if (l < 0.2 && mod(pixel.x - pixel.y - SPACING * 0.5, SPACING) < 1.0) ink = 1.0;
    gl_FragColor = vec4(vec3(1.0 - ink), 1.0);
}
