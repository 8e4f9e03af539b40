precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}
// Cracked glass: Voronoi shards, each shifted a little, with dark cracks between them.
void main() {
    vec2 p = vTextureCoord * 6.0;
    vec2 cell = floor(p);
    float nearest = 8.0;
    float second = 8.0;
    vec2 shard = cell;
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) {
            vec2 c = cell + vec2(float(x), float(y));
            vec2 point = c + vec2(hash(c), hash(c + 17.0));
            float d = length(point - p);
            if (d < nearest) {
                second = nearest;
                nearest = d;
                shard = c;
            } else if (d < second) {
                second = d;
            }
        }
    }
    vec2 shift = (vec2(hash(shard + 3.0), hash(shard + 9.0)) - 0.5) * 0.02;
    vec3 color = texture2D(sTexture, vTextureCoord + shift).rgb;
    color *= smoothstep(0.02, 0.06, second - nearest);
    gl_FragColor = vec4(color, 1.0);
}
