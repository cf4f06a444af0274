/*
 * Directed graph over a fixed set of states, stored as a 0/1 adjacency matrix and used to answer
 * whether a move from one state to another is allowed. Edges are added one at a time, and
 * computeClosure then marks every state reachable through a chain of edges as directly reachable.
 */
package unnamed;

import android.util.SparseArray;

public final class StateGraphs {
    public static final class StateGraph {
        SparseArray<Object> states;
        int stateCount;
        int[][] adjacency;

        /**
         * Keys are 0 to n-1 in array order, so a state's SparseArray index equals its matrix row
         * and column.
         */
        public StateGraph(Object[] values) {
            states = new SparseArray<>();
            int i = 0;

            for (Object e : values) {
                states.put(i, e);
                ++i;
            }

            stateCount = values.length;
            adjacency = new int[stateCount][stateCount];

            for (i = 0; i < stateCount; ++i) {
                for (int j = 0; j < stateCount; ++j) {
                    adjacency[i][j] = 0;
                }
            }
        }

        public final void addTransition(Object startState, Object endState) {
            // States are found by identity, since SparseArray.indexOfValue compares with ==; a
            // state not given to the constructor yields -1 and the array access throws.
            int i = states.indexOfValue(startState);
            int j = states.indexOfValue(endState);
            adjacency[i][j] = 1;
        }

        public final boolean hasTransition(Object startState, Object endState) {
            int i = states.indexOfValue(startState);
            int j = states.indexOfValue(endState);
            return adjacency[i][j] == 1;
        }

        // Transitive closure of the transition matrix.
        public final void computeClosure() {
            // k is the intermediate state: with edges a→b and b→c, the pass with k=b sets a→c, and
            // keeping k outermost lets longer chains build on edges added in earlier passes.
            for (int k = 0; k < stateCount; ++k) {
                for (int i = 0; i < stateCount; ++i) {
                    if (adjacency[i][k] != 0) {
                        for (int j = 0; j < stateCount; ++j) {
                            if (adjacency[k][j] == 1) {
                                adjacency[i][j] = 1;
                            }
                        }
                    }
                }
            }
        }
    }
}
