/*
 * Adds nothing to ScanFragment, so it behaves exactly like it.
 */
package com.sybedor.miravik.fragments.menu;

import com.sybedor.miravik.scantool.ScanFragment;

public class ScanFragmentNewCamera extends ScanFragment {
}
