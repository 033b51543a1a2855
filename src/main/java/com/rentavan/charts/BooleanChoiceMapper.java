/*
 * Maps a boolean to a BooleanChoice; DEFAULT sends true to WHEN_TRUE and false to WHEN_FALSE.
 */
package com.rentavan.charts;

interface BooleanChoiceMapper {

    BooleanChoiceMapper DEFAULT = new BooleanChoiceMapper() {
        @Override
        public BooleanChoice select(boolean condition) {
            return condition ? BooleanChoice.WHEN_TRUE : BooleanChoice.WHEN_FALSE;
        }
    };

    BooleanChoice select(boolean condition);
}
