/*
 * Converts angles between the two pie and donut drawing directions. ANTICLOCKWISE passes angles
 * through as they are, and CLOCKWISE mirrors them against a full turn of 2π. forDirection picks
 * one of these two shared instances from a series' draw direction, and most results go through
 * AngleUtils.normalize.
 */
package com.rentavan.charts;

abstract class AngleDirection {
    static AngleDirection ANTICLOCKWISE = new AngleDirection() {
        float offsetAngle(float angle, float offset) {
            return AngleUtils.normalize(angle + offset);
        }

        float offsetAngleFromPoint(double xRelative, double yRelative) {
            return angleFromVector(xRelative, yRelative);
        }

        float normalizeOffset(float offset, float full) {
            return AngleUtils.normalize(offset + full);
        }

        float toAngle(float slopeAngle) {
            return slopeAngle;
        }
    };
    static AngleDirection CLOCKWISE = new AngleDirection() {
        float offsetAngle(float angle, float offset) {
            // The angle is subtracted from the offset, so slices advance in the opposite sense
            // from the anticlockwise case.
            return AngleUtils.normalize(offset - angle);
        }

        float offsetAngleFromPoint(double xRelative, double yRelative) {
            // Mirrors the vector angle against a full turn. The result is not normalized, so a
            // zero vector angle gives 2π here.
            return 6.2831855f - angleFromVector(xRelative, yRelative);
        }

        float normalizeOffset(float offset, float full) {
            return AngleUtils.normalize(full - offset);
        }

        float toAngle(float slopeAngle) {
            // The subtraction is done in double and then narrowed, and it is not normalized, so an
            // input above 2π gives a negative result.
            return (float) (6.283185307179586d - ((double) slopeAngle));
        }
    };

    abstract float normalizeOffset(float offset, float full);

    abstract float offsetAngle(float angle, float offset);

    abstract float offsetAngleFromPoint(double xRelative, double yRelative);

    abstract float toAngle(float slopeAngle);

    AngleDirection() {
    }

    static AngleDirection forDirection(PieDonutSeries.DrawDirection direction) {
        // Any value other than ANTICLOCKWISE, including null, falls through to CLOCKWISE.
        return direction == PieDonutSeries.DrawDirection.ANTICLOCKWISE ? ANTICLOCKWISE : CLOCKWISE;
    }

    // Angle of the vector, shifted by a quarter turn so that zero points upwards
    float angleFromVector(double xRelative, double yRelative) {
        return AngleUtils.normalize((float) (Math.atan2(yRelative, xRelative) + 1.5707963267948966d));
    }
}
