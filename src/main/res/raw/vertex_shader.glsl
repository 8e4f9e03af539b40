// Shared vertex shader of the filters. flip -1 turns bitmaps (top row first) upright;
// vOverlayCoord keeps a second image upright whatever the flip.
attribute vec2 aPosition;
uniform float flip;
varying vec2 vTextureCoord;
varying vec2 vOverlayCoord;
void main() {
    gl_Position = vec4(aPosition, 0.0, 1.0);
    vTextureCoord = vec2(aPosition.x, aPosition.y * flip) * 0.5 + 0.5;
    vOverlayCoord = vec2(aPosition.x, -aPosition.y) * 0.5 + 0.5;
}
