/*
 * Extends StateListDrawable so that each state also carries a colour filter and alpha, applied to
 * the whole container when the view's state changes. addStateWithFilter registers the drawable
 * with the superclass and records the filter entry and the state set at the same index of two
 * parallel lists. onStateChange finds the first matching set, sets its filter and alpha, then lets
 * the superclass choose the child drawable.
 */
package unnamed;

import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Similar to StateListDrawable, but apply a color filter to the mutated drawables.
 */
public final class TintStateDrawable extends StateListDrawable {

    private List<StateEntry> states = new ArrayList<>();
    /**
     * Index i here and in states describe the same entry; only addStateWithFilter adds to both
     * lists, so plain addState calls get no filter entry.
     */
    private List<int[]> stateSets = new ArrayList<>();

    @Override
    public void addState(int[] stateSet, Drawable drawable) {
        super.addState(stateSet, drawable);
    }

    public void addStateWithFilter(int[] stateSet, Drawable drawable, ColorFilter colorFilter, int alpha) {
        addState(stateSet, drawable);
        states.add(new StateEntry(drawable, stateSet, colorFilter, alpha));
        stateSets.add(stateSet);
    }

    private int indexOfStateSet(int[] inStateSet) {
        if (stateSets != null) {
            int N = stateSets.size();
            for (int i = 0; i < N; i++) {
                int[] stateSet = stateSets.get(i);
                if (StateSet.stateSetMatches(stateSet, inStateSet)) {
                    return i;
                }
            }
        }
        return -1;

    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        int stateSetIndex = indexOfStateSet(stateSet);
        // With no match, the lookup is retried against the wild card; if both miss, the previous
        // filter and alpha stay in place.
        if (stateSetIndex < 0) {
            stateSetIndex = indexOfStateSet(StateSet.WILD_CARD);
        }
        if (stateSetIndex >= 0) {
            StateEntry state = states.get(stateSetIndex);
            // mutate keeps the filter and alpha from reaching other drawables that share the same
            // constant state.
            mutate();
            if (state.colorFilter == null) {
                super.clearColorFilter();
            } else {
                super.setColorFilter(state.colorFilter);
            }
            super.setAlpha(state.alpha);
        }
        return super.onStateChange(stateSet);
    }

    @Override
    public boolean isStateful() {
        // Always stateful, so views deliver state changes to it even if no child drawable is
        // stateful.
        return true;
    }

    public static final class StateEntry {
        private Drawable drawable;

        private int[] stateSet;
        ColorFilter colorFilter;
        int alpha;

        public StateEntry(Drawable drawable, int[] stateSet, ColorFilter colorFilter, int alpha) {
            this.drawable = drawable;
            this.stateSet = stateSet;
            this.colorFilter = colorFilter;
            this.alpha = alpha;
        }
    }
}
