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
		assertEquals(4, g.numVertices());
		assertEquals(2, g.numEdges());
		Vertex<String> b = g.getVertex("b");
		assertEquals(2, b.edges.size());
		assertSame(g.getVertex("a"), b.edges.get(0).v1);
		assertEquals(2.0, b.edges.get(1).weight);
	}
}
