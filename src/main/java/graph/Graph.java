/*
 * Builds a graph keyed by vertex value: a map from value to vertex plus a list of all edges. Each
 * edge is stored once in the edge list and once in the edge list of each of its two vertices, so a
 * self-loop appears twice on its vertex. Vertices are created on demand by either addEdge or
 * addVertex.
 */
package graph;

import java.util.HashMap;
import java.util.Vector;

public class Graph<T> {

	private HashMap<T, Vertex<T>> V;
	private Vector<Edge> E;
	
	public Graph(int size){
		V = new HashMap<T, Vertex<T>>(size);
		E = new Vector<Edge>();
	}
	
	public void addEdge(T value1, T value2, double weight){
		Vertex<T> v1 = V.get(value1);
		if(v1==null){
			v1 = new Vertex<T>(value1);
			V.put(value1, v1); // so a self-loop on a new value finds it as v2
		}
		Vertex<T> v2 = V.get(value2);
		if(v2==null){
			v2 = new Vertex<T>(value2);
		}
		this.addEdge(v1, v2, weight);
	}
	
	public void addEdge(Vertex<T> v1, Vertex<T> v2, double weight){
		// Only values not yet in the map are added, so the addEdge(T,T) path, which can pass an
		// unmapped v2, gets it registered here.
		if(V.containsKey(v1.value) == false) V.put(v1.value, v1);
		if(V.containsKey(v2.value) == false) V.put(v2.value, v2);
		
		Edge edge = new Edge(v1, v2, weight);
		v1.addEdge(edge);
		v2.addEdge(edge);
		E.add(edge);
	}
	
	public void addVertex(T value){
		Vertex<T> v = V.get(value);
		if(v==null){
			v = new Vertex<T>(value);
			V.put(v.value, v);
		}
	}
	
	public int numVertices(){
		return V.size();
	}
	
	public int numEdges(){
		return E.size();
	}
	
	public Vertex<T> getVertex(T value){
		return V.get(value);
	}
	
	/**
	 * Returns the graph's own map, so changes made through it change the graph.
	 */
	public HashMap<T, Vertex<T>> V(){
		return V;
	}
}
