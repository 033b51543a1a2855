/*
 * Combines child animations so they run as one: advance passes the same progress to each child in
 * the order they were added, getDuration reports the longest child duration, and isFinished is
 * true only when every child is finished. Each method first sizes a reused array to the list's
 * current size, so toArray fills that array in place instead of allocating a new one.
 */
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.List;

class AnimationGroup extends Animation {

    private final List<Animation> animations = new ArrayList<Animation>();
    private Animation[] buffer;

    @Override
    void advance(float progress) {
        int animationsCount = animations.size();
        ensureBufferSize(animationsCount);

        // With buffer exactly the list's size, toArray stores the children into buffer and returns
        // it, so the loop walks a snapshot: a child added while advancing is not visited until the
        // next call.
        Animation[] animationsArray = animations.toArray(buffer);
        for (int i = 0; i < animationsCount; i++) {
            animationsArray[i].advance(progress);
        }
    }

    void ensureBufferSize(int bufferSize) {
        // Reallocates on any size change, larger or smaller, so the array never carries stale
        // trailing entries past the list's size.
        if (buffer == null || buffer.length != bufferSize) {
            buffer = new Animation[bufferSize];
        }
    }

    void add(Animation newAnimation) {
        animations.add(newAnimation);
    }

    @Override
    public float getDuration() {
        // Starts at 0, so an empty group lasts 0; children lasting 0.3 and 0.5 give 0.5.
        float duration = 0;
        int animationsCount = animations.size();
        ensureBufferSize(animationsCount);

        Animation[] animationsArray = animations.toArray(buffer);

        for (int i = 0; i < animationsCount; i++) {
            float animationDuration = animationsArray[i].getDuration();
            if (animationDuration > duration) {
                duration = animationDuration;
            }
        }
        return duration;
    }

    @Override
    boolean isFinished() {
        // An empty group counts as finished, and once one child is unfinished the && skips calling
        // isFinished on the rest.
        boolean finished = true;
        int animationsCount = animations.size();
        ensureBufferSize(animationsCount);

        Animation[] animationsArray = animations.toArray(buffer);

        for (int i = 0; i < animationsCount; i++) {
            finished = finished && animationsArray[i].isFinished();
        }
        return finished;
    }

}
