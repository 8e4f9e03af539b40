package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.opengl.TextureFrameBuffer;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs its children in order: each one draws the previous one's output from an intermediate
 * TextureFrameBuffer, and the last one draws into the target. Children may be groups themselves.
 * Render requests of the children go through the group's onRequestRender.
 */
public class FilterGroup extends Filter {

    protected final List<Filter> mFilters = new ArrayList<>();
    private final List<TextureFrameBuffer> mFrameBuffers = new ArrayList<>();

    private final RequestRenderListener mChildListener = new RequestRenderListener() {
        @Override
        public void onRequestRender() {
            FilterGroup.this.onRequestRender();
        }

        @Override
        public void onBitmapLoaded() {
            FilterGroup.this.onBitmapLoaded();
        }
    };

    /**
     * Appends the filters; the list is copied, so the caller may clear it afterwards.
     */
    public void addFilters(List<Filter> filters) {
        for (Filter filter : filters) {
            filter.setRequestRenderListener(mChildListener);
            mFilters.add(filter);
        }
    }

    /**
     * @return the direct children, in drawing order
     */
    public List<Filter> getFilters() {
        return mFilters;
    }

    void setFilter(int index, Filter filter) {
        filter.setRequestRenderListener(mChildListener);
        mFilters.set(index, filter);
        setFlip(mFlip);
    }

    @Override
    protected void onInit() {
        for (Filter filter : mFilters) {
            filter.init();
        }
        // A new context: the old buffers' names belong to the lost one.
        for (TextureFrameBuffer frameBuffer : mFrameBuffers) {
            frameBuffer.reset();
        }
        initFrameBuffers();
    }

    @Override
    protected void onDestroy() {
        for (Filter filter : mFilters) {
            filter.destroy();
        }
        for (TextureFrameBuffer frameBuffer : mFrameBuffers) {
            frameBuffer.release();
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        for (Filter filter : mFilters) {
            filter.onOutputSizeChanged(width, height);
        }
        initFrameBuffers();
    }

    /**
     * Only the first child flips; the intermediate buffers are already upright.
     */
    @Override
    public void setFlip(float flip) {
        super.setFlip(flip);
        for (int i = 0; i < mFilters.size(); i++) {
            mFilters.get(i).setFlip(i == 0 ? flip : 1.0f);
        }
    }

    private void initFrameBuffers() {
        while (mFrameBuffers.size() < mFilters.size() - 1) {
            mFrameBuffers.add(new TextureFrameBuffer());
        }
        if (mOutputWidth <= 0 || mOutputHeight <= 0) {
            return;
        }
        for (TextureFrameBuffer frameBuffer : mFrameBuffers) {
            if (frameBuffer.getWidth() != mOutputWidth || frameBuffer.getHeight() != mOutputHeight) {
                frameBuffer.init(mOutputWidth, mOutputHeight, 1, false);
            }
        }
    }

    /**
     * Until the group is initialized and its buffers exist, the children only run their queued
     * tasks.
     */
    @Override
    public void onDraw(int textureId, FloatBuffer vertices, TextureFrameBuffer fbo) {
        runPendingOnDrawTasks();
        int size = mFilters.size();
        boolean ready = mIsInitialized && mFrameBuffers.size() >= size - 1;
        for (int i = 0; ready && i < size - 1; i++) {
            ready = mFrameBuffers.get(i).getWidth() > 0;
        }
        int input = ready ? textureId : -1;
        for (int i = 0; i < size; i++) {
            Filter filter = mFilters.get(i);
            TextureFrameBuffer target = i == size - 1 ? fbo : ready ? mFrameBuffers.get(i) : null;
            filter.onDraw(input, vertices, target);
            if (input != -1 && i < size - 1) {
                input = target.getTexture(0);
            }
        }
    }
}
