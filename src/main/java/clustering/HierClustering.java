/*
 * Groups points bottom-up: each point starts as its own cluster, and doClustering repeatedly
 * merges pairs of clusters that are each other's nearest by centroid distance. A merge is kept
 * only if the mean distance of its points to the new centroid is at most avgDistThresh. Passes
 * repeat until one merges nothing, leaving the result in clusters.
 */
package clustering;

import java.util.Vector;

/**
 * Implements Hierarchical clustering
 *
 */
public class HierClustering {

    /**
     * Inclusive upper bound on a merged cluster's mean point-to-centroid distance.
     */
    double avgDistThresh = 0.5;//distance threshold
    
    /**
     * Replaced by a new vector after each pass of doClustering.
     */
    Vector<Cluster> clusters = new Vector<>();//clusters survived so far
    
    
    /**
     * constructor
     * param points
     */
    public HierClustering(Vector<double[]> points)
    {
        for(double[] point:points)
            clusters.add(new Cluster(point));
        
    }
    
    /**
     * does the clustering: mutual nearest clusters merge while their merged cluster stays within
     * avgDistThresh, until nothing merges
     */
    public void doClustering()
    {
        boolean mergedAny = true;
        while (mergedAny) {
            double[][] distMatrix = new double[clusters.size()][clusters.size()];
            int[] minIndex = new int[clusters.size()];
            double[] minDist = new double[clusters.size()];
        
            for(int c1=0;c1<clusters.size();c1++)
            {
                // Sentinel start; with a single cluster no distance is found and minIndex stays 0,
                // which the merge test then rejects.
                minDist[c1] = 9.999999E06;
                distMatrix[c1][c1] = -1;
            
                for(int c2=0;c2<clusters.size();c2++)
                {
                    if (c2 == c1) continue;
                    double dist = getDistance(clusters.get(c1).centroid,clusters.get(c2).centroid);
                    distMatrix[c2][c1] = distMatrix[c1][c2] = dist;
                    if(dist < minDist[c1])
                    {
                        minDist[c1] = dist; minIndex[c1]=c2;
                    }
                }
            }
        
            Vector<Cluster> newClusters = new Vector<>(); Vector<Cluster> mergedClusters = new Vector<>();
        
            for (int c1 = 0; c1 < clusters.size(); c1++)
            {
                int nearestOfNearest = minIndex[minIndex[c1]];
                // Mutual nearest pair, taken only from its lower index so it merges once; e.g.
                // clusters 0 and 1 nearest to each other merge at c1 = 0 and are skipped at c1 =
                // 1.
                if (nearestOfNearest == c1 && c1 < minIndex[c1])
                {
                    Cluster merged = new Cluster(clusters.get(c1), clusters.get(minIndex[c1]));
                    // Mean distance to the centroid; for 1-D points 0 and 1 the centroid is 0.5
                    // and avgDist is 0.5, so they merge.
                    for(double[] point:merged.points)
                        merged.avgDist += getDistance(point,merged.centroid)/merged.points.size();
                    if (merged.avgDist <= avgDistThresh)
                    {
                        newClusters.add(merged);
                        mergedClusters.add(clusters.get(c1)); mergedClusters.add(clusters.get(minIndex[c1]));
                    }
                }
            }
        
            for (Cluster cluster : clusters)
                if (!mergedClusters.contains(cluster)) newClusters.add(cluster);
            // Each kept merge cuts the count by one, so the loop ends; an empty input stops after
            // one pass.
            mergedAny = !mergedClusters.isEmpty();
            clusters = newClusters;
        }
    }

    /**
     * Calculates L2 Distance b/w two data points
     * note: data points must have equal dimension
     * @param p1 point 1
     * @param p2 point 2
     * @return the distance
     */
    private double getDistance(double[] p1, double[] p2) {
        double sum = 0;
        for(int d=0;d<p1.length;d++)
            sum += (p1[d]-p2[d])*(p1[d]-p2[d]);
        sum = Math.sqrt(sum);
        
        return sum;
    }
    
    static class Cluster
    {
        Vector<double[]> points = new Vector<>();
        double[] centroid;
        double avgDist;
        
        public Cluster(double[] point) {
            points.add(point);
            centroid = new double[point.length];
            for(int d=0;d<point.length;d++)centroid[d]=point[d];
        }

        /**
         * The union of two clusters, with the mean of its points as centroid.
         */
        Cluster(Cluster a, Cluster b) {
            points.addAll(a.points); points.addAll(b.points);
            centroid = new double[a.centroid.length];
            // Each coordinate accumulates point/size, so the centroid is the mean of all points of
            // both clusters.
            for(double[] point:points)
                for(int d=0;d<centroid.length;d++)centroid[d]+=point[d]/points.size();
        }
    }
    
    
}
