/*
 * Delivers one stored annotation to listeners by calling handleAnnotation with it. Every instance
 * returns the same shared TYPE key, and the base class compares dispatchers by class and key, so
 * any two of these dispatchers are equal whatever annotation they hold.
 */
package com.rentavan.charts;

class AnnotationDispatcher extends GestureDispatcher<AnnotationDispatcher.AnnotationListener> {

    static interface AnnotationListener extends GestureHandler {
        void handleAnnotation(Annotation annotation);
    }

    static final HandlerKey TYPE = new HandlerKey();

    private final Annotation annotation;

    AnnotationDispatcher(Annotation annotation) {
        this.annotation = annotation;
    }

    @Override
    void dispatch(AnnotationListener listener) {
        notifyListener(listener);
    }

    void notifyListener(AnnotationListener listener) {
        listener.handleAnnotation(annotation);
    }

    @Override
    HandlerKey getKey() {
        return TYPE;
    }
}
