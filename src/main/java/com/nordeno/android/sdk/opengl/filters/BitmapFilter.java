/*
 * Gives a fragment shader a second image, bound as the sTexture2 sampler on texture unit 3. The
 * image can come from a raw resource id, a file path or a Bitmap. Ids and paths are decoded off
 * the main thread by AsyncTasks, whose results all pass through setBitmap(Bitmap). That method
 * queues the GL upload with runOnDraw. Until the upload runs, textureId stays -1 and nothing is
 * bound. onInit replays the recorded source, taking the resource first, then the file, then the
 * bitmap.
 */
package com.nordeno.android.sdk.opengl.filters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.os.AsyncTask;

import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.opengl.OpenGlUtils;

import java.io.InputStream;

public class BitmapFilter extends Filter {

    /**
     * -1 means no uploaded texture. Any other value is a GL texture name owned here, deleted by
     * resetTexture or onDestroy.
     */
    private int textureId = -1;
    private int mGLUniformTexture;
    private String mBitmapFile;
    private int mBitmapResource;
    private Bitmap mBitmap;


    BitmapFilter() {
    }

    BitmapFilter(int vertexShader, int fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        mGLUniformTexture = GLES20.glGetUniformLocation(getProgram(), "sTexture2");

        // A nonzero resource wins even if a file or bitmap was also recorded; 0 counts as no
        // resource.
        if (mBitmapResource != 0) {
            setBitmap(mBitmapResource);
        } else if (mBitmapFile != null) {
            setBitmap(mBitmapFile);
        } else if (mBitmap != null && !mBitmap.isRecycled()) {
            setBitmap(mBitmap);
        }
    }


    /**
     * Each call starts its own decode. If two overlap, the one that finishes last is shown,
     * because its onPostExecute calls setBitmap last.
     */
    public void setBitmap(final int resource) {
        resetTexture();
        mBitmapResource = resource;
        new LoadBitmapFromResource().execute(resource);
    }

    public void setBitmap(String file) {
        mBitmapFile = file;
        resetTexture();
        new LoadBitmapFromFile().execute(file);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(final Bitmap bitmap) {
        resetTexture();
        // The old texture is already reset at this point, so a recycled bitmap leaves the filter
        // drawing with no overlay.
        if (bitmap != null && bitmap.isRecycled()) {
            return;
        }
        mBitmap = bitmap;
        if (mBitmap != null) {
            onBitmapLoaded();
            // Upload the texture on the GL thread
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    // Skips if a texture was already uploaded since the last reset, or if the
                    // bitmap was recycled in the meantime. The latest bitmap is uploaded, so of
                    // two images set before a frame the second one is shown.
                    if (textureId == -1 && mBitmap != null && !mBitmap.isRecycled()) {
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                        textureId = OpenGlUtils.loadTexture(mBitmap, -1, false);
                        onRequestRender();
                    }
                }
            });
        }
    }

    /**
     * Sets the id back to -1; an uploaded texture is deleted on the GL thread.
     */
    private void resetTexture() {
        // Copied into a final local so the queued delete hits this texture, even if a new upload
        // assigns textureId before the delete runs.
        final int oldTextureId = textureId;
        textureId = -1;
        if (oldTextureId != -1) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    GLES20.glDeleteTextures(1, new int[]{oldTextureId}, 0);
                }
            });
        }
    }

    private void recycleBitmap() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Calls GL directly instead of through runOnDraw, so this needs the GL context current
        // when it runs.
        GLES20.glDeleteTextures(1, new int[]{
                textureId
        }, 0);
        textureId = -1;
        recycleBitmap();
    }

    @Override
    protected void onDrawArraysPre() {
        // Before the first upload completes, sTexture2 is left unbound for the draw.
        if(textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            // The sampler value 3 must match the GL_TEXTURE3 unit activated here and in the
            // upload.
            GLES20.glUniform1i(mGLUniformTexture, 3);
        }
    }


    /**
     * A failed decode returns null, which onPostExecute drops. Because setBitmap(String) already
     * reset the texture, the filter is then left without an overlay.
     */
    private class LoadBitmapFromFile extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPostExecute(Bitmap result) {
            if(result != null) {
                setBitmap(result);
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(params[0]);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return bitmap;
        }

    }


    private class LoadBitmapFromResource extends AsyncTask<Integer, Void, Bitmap> {

        @Override
        protected void onPostExecute(Bitmap result) {
            if(result != null) {
                setBitmap(result);
            }
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            Bitmap bitmap = null;
            try {
                // Reads through SDKApplication.getContext() rather than a context passed in by the
                // caller.
                InputStream imageIS = SDKApplication.getContext().getResources().openRawResource(params[0]);
                bitmap = BitmapFactory.decodeStream(imageIS);
                imageIS.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return bitmap;
        }
    }

    /**
     * Only records the path for onInit to load; nothing is decoded now, so call this before init.
     */
    public void setBitmapFile(String bitmapFile) {
        mBitmapFile = bitmapFile;
    }

    public void setBitmapResource(int bitmapResource){
        mBitmapResource = bitmapResource;
    }
}
