package util.container;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LinkedListTest {
	@Test
	void sizeLimitDropsTheOtherEnd() {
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

	private static List<String> items(LinkedList<String> list) {
		List<String> items = new ArrayList<String>();
		for (String s : list)
			items.add(s);
		return items;
	}
}
