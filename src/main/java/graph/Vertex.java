/*
 * Wraps a value with the list of edges touching it; addEdge returns the new edge count.
 */
package graph;

import java.util.Vector;

public class Vertex<T> {

	public T value;
	public Vector<Edge> edges;
	
	public Vertex(T value){
		this.edges = new Vector<Edge>();
		this.value = value;
	}
	
	public int addEdge(Edge edge){
		edges.add(edge);
		return edges.size();
	}
	
}
