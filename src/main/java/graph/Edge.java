/*
 * Holds two vertices and an optional weight; the two-argument constructor leaves the weight null.
 */
package graph;

public class Edge {
	public Vertex v1 = null;
	public Vertex v2 = null;
	public Double weight = null;
	
	public Edge(Vertex v1, Vertex v2){
		this(v1, v2, null);
	} 
	public Edge(Vertex v1, Vertex v2, Double weight){
		this.v1 = v1;
		this.v2 = v2;
		this.weight = weight;
	}
}
