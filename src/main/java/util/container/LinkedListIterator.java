/*
 * Walks a chain of LinkNode values forward from a starting node, following each node's next link
 * until it reaches null.
 */
package util.container;

import java.util.Iterator;

class LinkedListIterator<T> implements Iterator<T> {

	private LinkNode<T> nextNode;

	public LinkedListIterator(LinkNode<T> nextNode) {
		this.nextNode = nextNode;
	}

	@Override
	public boolean hasNext() {

		if (nextNode != null)
			return true;
		return false;
	}

	@Override
	public T next() {

		T value = nextNode.getValue();
		nextNode = nextNode.getNextNode();
		return value;
	}

	@Override
	public void remove() {

		// (not implemented)

	}

}
