/*
 * Builds a three-state graph with A to B and B to C, and checks that computeClosure adds the
 * transitive A to C, which is absent before, but no reverse C to A; the plain Application spares
 * the test the app's own startup.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StateGraphsTest {
    @Test
    public void closureAddsTransitiveTransitionsOnly() {
        String a = "A", b = "B", c = "C";
        StateGraphs.StateGraph graph = new StateGraphs.StateGraph(new Object[] {a, b, c});
        graph.addTransition(a, b);
        graph.addTransition(b, c);
        // Before the closure only the two transitions added directly exist.
        assertFalse(graph.hasTransition(a, c));
        graph.computeClosure();
        assertTrue(graph.hasTransition(a, c));
        // The closure follows edges forward only, so nothing leads back from C.
        assertFalse(graph.hasTransition(c, a));
    }
}
