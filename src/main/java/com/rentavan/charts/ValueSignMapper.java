/*
 * Maps a float to a sign category; the shared SIGN_MAPPER handles the plain positive/non-positive
 * split.
 */
package com.rentavan.charts;

interface ValueSignMapper {
    public SignCategory mapSign(float value);

    ValueSignMapper SIGN_MAPPER = new ValueSignMapper() {
        @Override
        public SignCategory mapSign(float value) {
            // Only values strictly above zero are POSITIVE. Zero, negatives and NaN (since NaN > 0
            // is false) all map to NON_POSITIVE.
            return (value > 0) ? SignCategory.POSITIVE : SignCategory.NON_POSITIVE;
        }
    };
}
