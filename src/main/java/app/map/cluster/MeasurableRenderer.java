/*
 * A cluster renderer that also reports a length, as a boxed Double.
 */
package app.map.cluster;

public interface MeasurableRenderer extends ClusterRenderer {
    public Double getLength();
}
