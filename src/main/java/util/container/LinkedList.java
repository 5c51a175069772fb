package util.container;

import java.util.Iterator;

public class LinkedList<T> implements Iterable<T> {
	
	private LinkNode<T> firstNode = null;
	private LinkNode<T> lastNode = null;
	
	private int size;
	private Integer maxSize;
	
	public LinkedList() {
		
		maxSize = null; // no size limit
	
	}

	public LinkedList(int maxSize) {
		
		this.maxSize = maxSize; 
		
	}

	// BigO(1)
	public T add(T value) {
		
		// first node sets firstNode and lastNode to new node
		// following nodes set lastNode to new node
		LinkNode<T> newNode = new LinkNode<T>(value);
		
		if (size() == 0) {

			firstNode = newNode;
			lastNode = newNode;
			size++;
		}
		else {
			
			// update linkedlist
			lastNode.setNextNode(newNode);
			newNode.setPrevNode(lastNode);
			
			// update size
			lastNode = newNode;
			size++;
		}
		
		if (maxSize != null)
			if (size() > maxSize) {
				removeFirst();
			}
	
		return value;
	}

	// BigO(1)
	public T addFirst(T value) {
		
		// first node sets firstNode and lastNode to new node
		// following nodes set firstNode to new node
		LinkNode<T> newNode = new LinkNode<T>(value);
		
		if (size() == 0) {

			firstNode = newNode;
			lastNode = newNode;
			size++;
		}
		else {
			
			// update linkedlist
			firstNode.setPrevNode(newNode);
			newNode.setNextNode(firstNode);
			
			// update size
			firstNode = newNode;
			size++;
		}
		
		if (maxSize != null)
			if (size() > maxSize) {
				removeLast();
			}
	
		return value;
	}

	// BigO(n)
	public T set(int index, T value) {
		
		LinkNode<T> node = firstNode;
		
		for (int i = 0; i < index; i++)
			node = node.getNextNode();
			
		node.setValue(value);
		
		return value;
	}
	
	// BigO(1)
	public LinkNode<T> replace(LinkNode<T> oldNode, LinkNode<T> newNode) {
		
		// keeps connection in linkedlist between oldNode.prev and oldNode.next
		// does not add value of oldNode to newNode 
		
		LinkNode<T> prevNode = oldNode.getPrevNode();
		LinkNode<T> nextNode = oldNode.getNextNode();

		newNode.setPrevNode(prevNode);
		newNode.setNextNode(nextNode);
		
		if (prevNode != null) // if previous Node does not exist i.e. firstNode
			prevNode.setNextNode(newNode);
		
		if (nextNode != null) // if next Node does not exist i.e. last Node
			nextNode.setPrevNode(newNode);

		if (oldNode == firstNode)
			firstNode = newNode;
		if (oldNode == lastNode)
			lastNode = newNode;

		oldNode.setPrevNode(null);
		oldNode.setNextNode(null);
		
		return oldNode;
	}

	// BigO(1)
	public LinkNode<T> removeFirst() {
		
		LinkNode<T> firstNode = this.firstNode;
		LinkNode<T> secondNode = firstNode.getNextNode();
		
		if (secondNode != null) {

			secondNode.setPrevNode(null);
			firstNode.setNextNode(null);
		}
		else // the only node was removed
			this.lastNode = null;
		
		this.firstNode = secondNode;
		size--;
		
		return firstNode;
	}
	
	// BigO(1)
	public LinkNode<T> removeLast() {
		
		LinkNode<T> lastNode = this.lastNode;
		LinkNode<T> secondLastNode = lastNode.getPrevNode();

		if (secondLastNode != null) {

			secondLastNode.setNextNode(null);
			lastNode.setPrevNode(null);
		}
		else // the only node was removed
			this.firstNode = null;

		this.lastNode = secondLastNode;
		size--;
		
		return lastNode;
	}
	
	// BigO(1)
	public int size() {
		
		return size;
	}
	
	@Override
	public Iterator<T> iterator() {

		return new LinkedListIterator<T>(firstNode);
	}
	
}
