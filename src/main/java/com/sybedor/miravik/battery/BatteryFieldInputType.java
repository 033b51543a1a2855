package com.sybedor.miravik.battery;

/**
 * How a battery registration form field takes its value. The ordinal is the form row's view
 * type: DROPDOWN rows get a spinner, all others a text box (TEXTUAL as text, NUMERICAL as
 * digits, CAPACITY keeping the layout's input type).
 */
public enum BatteryFieldInputType {
    TEXTUAL,
    NUMERICAL,
    DROPDOWN,
    CAPACITY
}
