/*
 * Scans a drawable state set once and tracks the enabled flag and any interaction flag separately.
 * The order of entries does not matter, and an empty set gives false.
 */
package drawable.shape;

/**
 * Reads drawable state sets.
 */
final class DrawableStates {

    private DrawableStates(){
    }

    // True when the set is enabled and also pressed, focused or hovered
    static boolean isStatefulState(int[] states){
        boolean enabled = false;
        boolean active = false;
        for (int state : states) {
            if (state == android.R.attr.state_enabled) {
                enabled = true;
            } else if (state == android.R.attr.state_pressed || state == android.R.attr.state_focused
                    || state == android.R.attr.state_hovered) {
                active = true;
            }
        }
        return enabled && active;
    }
}
