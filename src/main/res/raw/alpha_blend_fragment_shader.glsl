precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
varying vec2 vOverlayCoord;
uniform sampler2D sTexture2;
uniform float mixturePercent;
void main() {
    vec4 base = texture2D(sTexture, vTextureCoord);
    vec4 overlay = texture2D(sTexture2, vOverlayCoord);
    gl_FragColor = vec4(mix(base.rgb, overlay.rgb, overlay.a * mixturePercent), base.a);
}
