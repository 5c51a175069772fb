/*
 * Dense matrix of doubles stored as an array of rows, with row and column sums and lists, a
 * transpose, top-N index lookups and CSV output. The column count comes from the first row, so a
 * matrix with zero rows reports zero columns.
 */
package util.matrix;

import java.util.List;
import java.util.Vector;

import util.io.PrintFileWriter;

/**
 * A dense matrix of doubles, zero-filled on creation.
 */
public class DoubleMatrix {
	private double[][] values;

	public DoubleMatrix(int numRows, int numColumns) {
		values = new double[numRows][numColumns];
	}

	public int getNumRows() {
		return values.length;
	}

	public int getNumColumns() {
		return values.length == 0 ? 0 : values[0].length;
	}

	public double getValue(int row, int col) {
		return values[row][col];
	}

	public void setValue(int row, int col, double value) {
		values[row][col] = value;
	}

	public double getRowSum(int row) {
		double sum = 0;
		for (double value : values[row])
			sum += value;
		return sum;
	}

	public double getColSum(int col) {
		double sum = 0;
		for (double[] row : values)
			sum += row[col];
		return sum;
	}

	public List<Double> getRowList(int row) {
		Vector<Double> list = new Vector<Double>();
		for (double value : values[row])
			list.add(value);
		return list;
	}

	public List<Double> getColList(int col) {
		Vector<Double> list = new Vector<Double>();
		for (double[] row : values)
			list.add(row[col]);
		return list;
	}

	public DoubleMatrix transpose() {
		// Builds a new columns x rows matrix and leaves this one unchanged.
		DoubleMatrix matrix = new DoubleMatrix(getNumColumns(), getNumRows());
		for (int r = 0; r < getNumRows(); r++)
			for (int c = 0; c < getNumColumns(); c++)
				matrix.values[c][r] = values[r][c];
		return matrix;
	}

	/**
	 * The column indices of the topN largest values of the row, largest first.
	 */
	public Vector<Integer> getSortedRowIndex(int row, int topN) {
		return sortedIndex(getRowList(row), topN);
	}

	/**
	 * The row indices of the topN largest values of the column, largest first.
	 */
	public Vector<Integer> getSortedColIndex(int col, int topN) {
		return sortedIndex(getColList(col), topN);
	}

	/**
	 * Sorts the indices 0..n-1 by their values, largest first; Vector.sort is stable, so ties keep
	 * ascending index order. setSize then cuts the list to topN, and a topN above n keeps all n.
	 * For example, values [0.2, 0.5, 0.2] with topN 2 give [1, 0].
	 */
	private static Vector<Integer> sortedIndex(List<Double> list, int topN) {
		Vector<Integer> index = new Vector<Integer>();
		for (int i = 0; i < list.size(); i++)
			index.add(i);
		index.sort((a, b) -> Double.compare(list.get(b), list.get(a)));
		index.setSize(Math.min(topN, index.size()));
		return index;
	}

	/**
	 * One line per row, comma-separated values, no header.
	 */
	public void writeMatrixToCSVFile(String fileName) throws Exception {
		// Values use Java's default double formatting, so very small or very large values appear
		// in E notation.
		PrintFileWriter file = new PrintFileWriter(fileName);
		for (double[] row : values) {
			for (int c = 0; c < row.length; c++) {
				if (c > 0)
					file.print(",");
				file.print(row[c]);
			}
			file.println();
		}
		file.close();
	}
}
