package com.nordeno.android.sdk.opengl;

import android.opengl.GLES20;

import com.nordeno.android.sdk.SDKApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * A GL program built from two GLSL raw resources. The attribute "aPosition" is bound to location
 * 0, so every program takes the quad at the same location.
 */
public class Shader {

    private int mProgram;
    private final Map<String, Integer> mHandles = new HashMap<>();

    /**
     * Reads, compiles and links the two shaders. Runs on the GL thread.
     *
     * @throws Exception when a shader does not compile or the program does not link
     */
    public void setProgram(int vertexShader, int fragmentShader) throws Exception {
        // The previous program is not deleted: after a context loss its name means nothing.
        mProgram = 0;
        mHandles.clear();
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, readRaw(vertexShader));
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, readRaw(fragmentShader));
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glBindAttribLocation(program, 0, "aPosition");
        GLES20.glLinkProgram(program);
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new Exception("Link failed: " + log);
        }
        mProgram = program;
    }

    private static int loadShader(int type, String source) throws Exception {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new Exception("Compile failed: " + log);
        }
        return shader;
    }

    private static String readRaw(int id) throws IOException {
        InputStream in = SDKApplication.getContext().getResources().openRawResource(id);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder source = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                source.append(line).append('\n');
            }
            return source.toString();
        } finally {
            in.close();
        }
    }

    /**
     * @return the location of an attribute or uniform, -1 when the program has none by that name
     */
    public int getHandle(String name) {
        Integer handle = mHandles.get(name);
        if (handle == null) {
            handle = GLES20.glGetAttribLocation(mProgram, name);
            if (handle == -1) {
                handle = GLES20.glGetUniformLocation(mProgram, name);
            }
            mHandles.put(name, handle);
        }
        return handle;
    }

    public void useProgram() {
        GLES20.glUseProgram(mProgram);
    }

    /**
     * @return the program id, 0 when none is built
     */
    public int getProgram() {
        return mProgram;
    }

    /**
     * Deletes the program.
     */
    public void release() {
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
        mHandles.clear();
    }
}
