/*
 * Checks counting in a high-dimensional integer matrix and size detection for sparse matrix files.
 */
package util.matrix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class MatrixLibraryTest {
	@Test
	void highDimCellsCountFromZero() throws Exception {
		HighDimIntegerMatrix m = new HighDimIntegerMatrix(2, 3);
		// Cells start at 0: +5, then -1, leaves 4, and increase with no amount adds 1 to (0, 2).
		m.increase(List.of(1, 2), 5);
		m.decrease(List.of(1, 2));
		m.increase(List.of(0, 2));
		assertEquals(4, m.get(List.of(1, 2)));
		// A list prefix plus a separate last index addresses the same cell as the full index list.
		assertEquals(4, m.get(List.of(1), 2));
		assertEquals(1, m.get(List.of(0, 2)));
		assertEquals(3, m.length);
	}

	@Test
	void sparseMatrixSizeStopsAtBlankLine() throws Exception {
		Path file = Files.writeString(Files.createTempFile("m", ".txt"), "1,  2, 3\n4,5 6\n\n7,8 9\n");
		// The subclass only stubs the abstract size methods so that getSize can be called.
		SparseMatrix m = new SparseMatrix() {
			public int getNumRows() { return 0; }
			public int getNumColumns() { return 0; }
		};
		// Reading stops at the blank line, so there are 2 rows; commas and runs of spaces both
		// separate cells, so each row has 3 columns.
		assertArrayEquals(new int[] { 2, 3 }, m.getSize(file.toString()));
	}
}
