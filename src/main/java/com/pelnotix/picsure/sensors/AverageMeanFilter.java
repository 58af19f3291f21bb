/*
 * Sliding-window mean over float vectors of one length: add appends a vector and drops the oldest
 * once more than maxSize are held, and getAverageValues averages each component over what remains.
 */
package com.pelnotix.picsure.sensors;

import java.util.LinkedList;
import java.util.Queue;

public class AverageMeanFilter {

    private final Queue<Float[]> data = new LinkedList<>();
    private final int maxSize;
    private Integer dimension;

    public AverageMeanFilter(int maxSize) {
        this.maxSize = maxSize;
    }

    public void add(Float[] newValues) {
        if (dimension == null) {
            // The first vector fixes the dimension; every later vector is expected to have the
            // same length.
            dimension = newValues.length;
        }

        data.add(newValues);
        if (data.size() > maxSize) {
            data.poll();
        }
    }

    public float[] getAverageValues() {
        // Must follow at least one add, since dimension stays null until then. Example: a window
        // holding (1, 2) and (3, 4) yields (2, 3).
        float[] average = new float[dimension];

        for (Float[] values : data) {
            for (int i = 0; i < values.length; i++) {
                average[i] += values[i];
            }
        }

        for (int i = 0; i < dimension; i++) {
            average[i] /= data.size();
        }

        return average;
    }
}
