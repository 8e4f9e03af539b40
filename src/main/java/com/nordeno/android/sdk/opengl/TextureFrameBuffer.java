package com.nordeno.android.sdk.opengl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * Textures of one size and, for 2D textures, a framebuffer to draw into them.
 */
public class TextureFrameBuffer {

    private int mWidth;
    private int mHeight;
    private int[] mTextures = new int[0];
    private int[] mFrameBuffer = new int[0];

    /**
     * Creates textureCount textures of width x height, replacing the previous ones. An external
     * OES texture gets no storage and no framebuffer: it is only the target of a SurfaceTexture.
     */
    public void init(int width, int height, int textureCount, boolean externalOES) {
        release();
        mWidth = width;
        mHeight = height;
        int target = externalOES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        mTextures = new int[textureCount];
        GLES20.glGenTextures(textureCount, mTextures, 0);
        for (int texture : mTextures) {
            GLES20.glBindTexture(target, texture);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            if (!externalOES) {
                GLES20.glTexImage2D(target, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                        GLES20.GL_UNSIGNED_BYTE, null);
            }
        }
        GLES20.glBindTexture(target, 0);
        if (!externalOES) {
            mFrameBuffer = new int[1];
            GLES20.glGenFramebuffers(1, mFrameBuffer, 0);
        }
    }

    /**
     * Forgets the handles without deleting them, for a new context; the size becomes 0.
     */
    public void reset() {
        mWidth = mHeight = 0;
        mTextures = new int[0];
        mFrameBuffer = new int[0];
    }

    /**
     * Deletes the textures and the framebuffer; the size becomes 0.
     */
    public void release() {
        if (mTextures.length > 0) {
            GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
        }
        if (mFrameBuffer.length > 0) {
            GLES20.glDeleteFramebuffers(1, mFrameBuffer, 0);
        }
        reset();
    }

    /**
     * @return the width of the last init, 0 after reset or release
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * @return the height of the last init, 0 after reset or release
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * @return the texture id, 0 (no texture) when there is none
     */
    public int getTexture(int index) {
        return index < mTextures.length ? mTextures[index] : 0;
    }

    /**
     * Makes the framebuffer the draw target (the screen when there is none).
     */
    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer.length > 0 ? mFrameBuffer[0] : 0);
    }

    /**
     * Attaches texture index as the colour buffer of the bound framebuffer.
     */
    public void bindTexture(int index) {
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, getTexture(index), 0);
    }
}
