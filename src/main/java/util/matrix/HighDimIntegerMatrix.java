/*
 * Stores integer counts in a tree of dim levels where each inner node has length children, so an
 * index of dim branch positions reaches one leaf cell; the whole tree is built up front in the
 * constructor.
 */
package util.matrix;

import util.container.Node;

public class HighDimIntegerMatrix {

    public int dim;
    public int length;
    Node<Integer> memory;

    public HighDimIntegerMatrix(int dim, int length) {
        this.dim = dim;
        this.length = length;
        memory = this.buildTree(dim, length);
    }

    public Node<Integer> buildTree(int dim, int numBranches) {

        return buildTree(dim, numBranches, dim);
    }

    /**
     * currentOrder counts the levels still to build; at zero a childless node is returned, so dim
     * 2 with 3 branches gives 1 + 3 + 9 = 13 nodes and 9 leaves.
     */
    public Node<Integer> buildTree(int dim, int numBranches, int currentOrder) {

        Node<Integer> root = new Node<Integer>();
        if (currentOrder != 0) {
            for (int i = 0; i < numBranches; i++) {
                root.addLink(buildTree(dim, numBranches, currentOrder - 1));
            }
        }

        return root;
    }

    public Integer get(Iterable<Integer> index) throws Exception {

        // Cell lookup by index path is delegated to the root node's get.
        return this.memory.get(index).getValue();
    }

    public Integer get(Iterable<Integer> index, int key) throws Exception {

        return this.memory.get(index).getValue(key);
    }

    /**
     * Adds amount at the cell the index path reaches; a cell never set counts as 0.
     */
    public void increase(Iterable<Integer> index, int amount) {

        Node<Integer> node = this.memory.get(index);
        Integer value = node.getValue();
        node.setValue((value == null ? 0 : value) + amount);
    }

    public void decrease(Iterable<Integer> index, int amount) {

        this.increase(index, -amount);
    }

    public void increase(Iterable<Integer> index) {

        this.increase(index, 1);
    }

    public void decrease(Iterable<Integer> index) {
        this.decrease(index, 1);
    }

}
