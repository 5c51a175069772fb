/*
 * Tests a size-capped linked list and its removals.
 */
package util.container;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LinkedListTest {
	@Test
	void sizeLimitDropsTheOtherEnd() {
		// Capacity 2: add past the cap drops the head, so a,b,c leaves b,c, while addFirst drops
		// the tail, so z goes in and c goes out.
		LinkedList<String> list = new LinkedList<String>(2);
		list.add("a");
		list.add("b");
		list.add("c");
		assertEquals(List.of("b", "c"), items(list));
		list.addFirst("z");
		assertEquals(List.of("z", "b"), items(list));
		list.set(1, "y");
		assertEquals(List.of("z", "y"), items(list));
		assertEquals(2, list.size());
	}

	@Test
	void removalsLowerTheSizeAndTheLastOneEmptiesBothEnds() {
		LinkedList<String> list = new LinkedList<String>();
		list.add("a");
		list.add("b");
		list.add("c");
		list.removeFirst();
		list.removeLast();
		assertEquals(List.of("b"), items(list));
		assertEquals(1, list.size());
		// Removing the only element must clear both head and tail; otherwise the following add or
		// addFirst would link to a stale node.
		list.removeFirst();
		list.add("x");
		assertEquals(List.of("x"), items(list));
		list.removeLast();
		list.addFirst("y");
		assertEquals(List.of("y"), items(list));
		assertEquals(1, list.size());
	}

	private static List<String> items(LinkedList<String> list) {
		List<String> items = new ArrayList<String>();
		for (String s : list)
			items.add(s);
		return items;
	}
}
