// Copy pass from a framebuffer texture: no flip.
attribute vec2 aPosition;
varying vec2 vTextureCoord;
void main() {
    gl_Position = vec4(aPosition, 0.0, 1.0);
    vTextureCoord = aPosition * 0.5 + 0.5;
}
