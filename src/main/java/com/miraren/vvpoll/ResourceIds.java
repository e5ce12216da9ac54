package com.miraren.vvpoll;

import java.util.Arrays;

/**
 * Attribute sets the app's own views read by index.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /**
         * Read by kdovp.widget.FloatingActionButton: indices 0-7 are the first eight attributes of
         * the material FloatingActionButton set (enabled, backgroundTint, backgroundTintMode,
         * borderWidth, elevation, ensureMinTouchTargetSize, fabCustomSize, fabSize), 8 the button
         * colour, 9 whether it takes the implicit elevation, 10 its size (0 normal, 1 mini).
         */
        public static final int[] FloatingActionButton = buildFloatingActionButton();

        private static int[] buildFloatingActionButton() {
            int[] attrs = Arrays.copyOf(R.styleable.FloatingActionButton, 11);
            attrs[8] = R.attr.floatingActionButtonColor;
            attrs[9] = R.attr.floatingActionButtonImplicitElevation;
            attrs[10] = R.attr.floatingActionButtonSize;
            return attrs;
        }
    }
}
