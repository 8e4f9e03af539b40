/*
 * A Path that also records the control and end points of each quadTo call in a list, so the curve
 * can be stored through Java serialization. The Path's own geometry comes from the
 * non-serializable superclass, so after deserialization it starts empty. loadPathPointsAsQuadTo
 * then rebuilds it from the recorded points. The loading flag keeps that replay from recording the
 * same points again. addPoint keeps a separate list of raw points that the replay does not use.
 */
package com.nordeno.android.sdk.models;

import android.graphics.Path;

import java.io.Serializable;
import java.util.ArrayList;

public class SerializablePath extends Path implements Serializable, Cloneable {

    private ArrayList<float[]> pathPoints;
    private ArrayList<float[]> originalPoints;
    /**
     * True only during loadPathPointsAsQuadTo, so the quadTo calls made there are not added to
     * pathPoints.
     */
    private boolean loading = false;

    public SerializablePath() {
        pathPoints = new ArrayList<>();
        originalPoints = new ArrayList<>();
    }

    public SerializablePath(SerializablePath serializablePath) {
        // Copies the drawn geometry through Path's copy constructor; the new lists hold the same
        // float[] arrays as the source.
        super(serializablePath);
        pathPoints = new ArrayList<>(serializablePath.getPoints());
        originalPoints = new ArrayList<>(serializablePath.getOriginalPoints());
    }

    @Override
    public void quadTo(float x1, float y1, float x2, float y2) {
        super.quadTo(x1, y1, x2, y2);
        if (!loading) {
            pathPoints.add(new float[]{x1, y1, x2, y2});
        }
    }

    /**
     * Example: the entries (10,10,12,12) and (14,14,16,16) give moveTo(10,10), lineTo(11,11) and
     * quadTo(14,14,16,16). The first entry's second pair is not replayed. The entries are removed,
     * so a second call finds an empty list and returns at once.
     */
    public void loadPathPointsAsQuadTo() {
        if (pathPoints.isEmpty()) return;
        loading = true;
        float[] initPoints = pathPoints.remove(0);
        moveTo(initPoints[0], initPoints[1]);
        lineTo(initPoints[0] + 1, initPoints[1] + 1);
        for (float[] pointSet : pathPoints) {
            quadTo(pointSet[0], pointSet[1], pointSet[2], pointSet[3]);
        }
        pathPoints.clear();
        loading = false;
    }

    public ArrayList<float[]> getPoints() {
        return pathPoints;
    }

    public ArrayList<float[]> getOriginalPoints() {
        return originalPoints;
    }

    /**
     * Adds only to originalPoints; the Path and pathPoints stay unchanged.
     */
    public void addPoint(float x, float y){
        originalPoints.add(new float[]{x, y});
    }

}
