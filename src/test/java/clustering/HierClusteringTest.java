/*
 * Clusters five 2-D points and checks the clusters in order: the pair near the origin first, then
 * the pair near (5, 5), then the lone point (10, 0).
 */
package clustering;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class HierClusteringTest {
	@Test
	void mergesMutualNearestClustersWithinThreshold() {
		Vector<double[]> points = new Vector<double[]>();
		for (double[] p : new double[][] { { 10, 0 }, { 0, 0 }, { 5, 5 }, { 0, 0.2 }, { 5, 5.2 } })
			points.add(p);
		HierClustering h = new HierClustering(points);
		h.doClustering();
		// the two close pairs merge; the merged pairs lie too far apart to merge again
		assertEquals(3, h.clusters.size());
		HierClustering.Cluster first = h.clusters.get(0);
		assertEquals(2, first.points.size());
		// The centroid is the mean of (0, 0) and (0, 0.2), which is (0, 0.1); each point lies 0.1
		// from it, so the average distance is 0.1.
		assertArrayEquals(new double[] { 0, 0.1 }, first.centroid, 1e-12);
		assertEquals(0.1, first.avgDist, 1e-12);
		assertEquals(2, h.clusters.get(1).points.size());
		assertEquals(1, h.clusters.get(2).points.size());
	}
}
