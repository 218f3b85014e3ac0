/*
 * Lists the content lifecycle states, each with an integer id, and maps an id back to its state.
 */
package com.norralia.arart.contents;

public enum ARContentState {
    None(0),
    Downloading(1),
    Downloaded(2),
    Prepared(3);

    private final int id;

    ARContentState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Unknown ids fall back to None, so 7 returns None.
     */
    public static ARContentState getARContentState(int id) {
        for (ARContentState state : ARContentState.values()) {
            if (state.getId() == id) {
                return state;
            }
        }
        return None;
    }
}
