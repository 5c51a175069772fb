package util.matrix;

/**
 * A dense matrix of counts. incValue and decValue may be called by several threads at once.
 */
public class IntegerMatrix {
	private int[][] values;

	public IntegerMatrix(int numRows, int numColumns) {
		values = new int[numRows][numColumns];
	}

	public int getNumRows() {
		return values.length;
	}

	public int getNumColumns() {
		return values.length == 0 ? 0 : values[0].length;
	}

	public int getValue(int row, int col) {
		return values[row][col];
	}

	/**
	 * Both methods lock the whole matrix, so only one count changes at a time. getValue and
	 * getColSum take no lock.
	 */
	public synchronized void incValue(int row, int col) {
		values[row][col]++;
	}

	public synchronized void decValue(int row, int col) {
		values[row][col]--;
	}

	public int getColSum(int col) {
		int sum = 0;
		for (int[] row : values)
			sum += row[col];
		return sum;
	}
}
