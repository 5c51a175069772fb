/*
 * Checks that Graph keeps one Vertex per value and reuses it whenever edges or addVertex name that
 * value again.
 */
package graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class GraphTest {
	@Test
	void edgesShareVerticesByValue() {
		Graph<String> g = new Graph<String>(4);
		g.addEdge("a", "b", 1.5);
		g.addEdge("b", "c", 2.0);
		g.addVertex("d");
		g.addVertex("a");
		// a, b and c come from the edges and d is new; adding a again changes nothing, so the
		// count is four.
		assertEquals(4, g.numVertices());
		assertEquals(2, g.numEdges());
		Vertex<String> b = g.getVertex("b");
		assertEquals(2, b.edges.size());
		assertSame(g.getVertex("a"), b.edges.get(0).v1);
		assertEquals(2.0, b.edges.get(1).weight);

		// a self-loop on a new value is one vertex, held by the graph
		g.addEdge("e", "e", 1.0);
		assertEquals(5, g.numVertices());
		assertSame(g.getVertex("e"), g.getVertex("e").edges.get(0).v2);
	}
}
