/*
 * A generic node that holds one value and an ordered list of links to other nodes, addressed by
 * index. The Iterable overloads follow a path of indices from this node, with an empty path giving
 * the node itself, then read or set that node's value. LinkNode uses index 0 as the previous link
 * and index 1 as the next.
 */
package util.container;

import java.util.ArrayList;

public class Node<T> {

	// links to other nodes, addressed by index
	private ArrayList<Node<T>> links = new ArrayList<Node<T>>();

	// current value
	T value = null;

	public void addLink(Node<T> node) {
		links.add(node);
	}

	public void set(int index, Node<T> node) {
		links.set(index, node);
	}

	public Node<T> get(int key) {
		return links.get(key);
	}

	// follows the link indices in order
	public Node<T> get(Iterable<Integer> key) {

		Node<T> node = this;

		for (int index : key)
			node = node.links.get(index);

		return node;
	}

	public T getValue(Iterable<Integer> key) {
		return get(key).value;
	}

	public T getValue(int key) {
		return links.get(key).value;
	}

	public T getValue() {
		return value;
	}

	public T setValue(Iterable<Integer> key, T value) {
		return get(key).setValue(value);
	}

	public T setValue(int key, T value) {
		return links.get(key).setValue(value);
	}

	public T setValue(T value) {
		this.value = value;
		return this.value;
	}

}
