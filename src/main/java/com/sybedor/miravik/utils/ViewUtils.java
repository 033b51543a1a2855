package com.sybedor.miravik.utils;

import android.view.View;
import android.widget.ImageView;

/**
 * Small view helpers for the collapsible sections of the service screens.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Makes a tap on the header show or hide the content; the icon (an arrow) turns to show the
     * state. Starts expanded or collapsed as given.
     */
    public static void setupExpandable(View header, final ImageView icon, final View content, boolean expanded) {
        if (content == null) {
            return;
        }
        applyExpanded(icon, content, expanded);
        if (header != null) {
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyExpanded(icon, content, content.getVisibility() != View.VISIBLE);
                }
            });
        }
    }

    /**
     * The description header of a detail screen: the description collapses under the header.
     */
    public static void showHeader(View header, ImageView icon, View description, boolean expanded) {
        header.setVisibility(View.VISIBLE);
        setupExpandable(header, icon, description, expanded);
    }

    private static void applyExpanded(ImageView icon, View content, boolean expanded) {
        content.setVisibility(expanded ? View.VISIBLE : View.GONE);
        if (icon != null) {
            icon.setRotation(expanded ? 180f : 0f);
        }
    }
}
