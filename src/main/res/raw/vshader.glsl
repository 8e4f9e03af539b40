// Camera or decoder frame: quad scaled by ratios; the centred position is turned by
// uOrientationM, mapped to 0..1 and transformed by the SurfaceTexture matrix.
attribute vec2 aPosition;
uniform mat4 uTransformM;
uniform mat4 uOrientationM;
uniform vec2 ratios;
varying vec2 vTextureCoord;
void main() {
    gl_Position = vec4(aPosition * ratios, 0.0, 1.0);
    vec2 turned = (uOrientationM * vec4(aPosition, 0.0, 1.0)).xy;
    vTextureCoord = (uTransformM * vec4(turned * 0.5 + 0.5, 0.0, 1.0)).xy;
}
