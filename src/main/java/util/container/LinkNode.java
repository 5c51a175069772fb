package util.container;

/**
 * Holds two links: index 0 is the previous node and index 1 is the next; both start null.
 */
public class LinkNode<T> extends Node<T> {

	public LinkNode() {
		super();
		addLink(null);
		addLink(null);
	}

	public LinkNode(T value) {

		this();
		
		setValue(value);
	}

	public LinkNode<T> getPrevNode() {
		// return element at index 0 as LinkNode<T>
		return (LinkNode<T>) get(0);
	}

	public LinkNode<T> getNextNode() {
		// return element at index 1 as LinkNode<T>
		return (LinkNode<T>) get(1);
	}

	public void setPrevNode(LinkNode<T> node) {
		set(0, node);
	}

	public void setNextNode(LinkNode<T> node) {
		set(1, node);
	}

}
