#extension GL_OES_EGL_image_external : require
// Copies the external (camera or decoder) texture.
precision mediump float;
varying vec2 vTextureCoord;
uniform samplerExternalOES sTextureOES;
void main() {
    gl_FragColor = texture2D(sTextureOES, vTextureCoord);
}
