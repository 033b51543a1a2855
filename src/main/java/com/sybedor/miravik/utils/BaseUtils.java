/*
 * Abstract type with no members, so it adds no fields or behavior to any subclass.
 */
package com.sybedor.miravik.utils;

public abstract class BaseUtils {
}
