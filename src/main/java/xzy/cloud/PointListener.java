/*
 * Package-private sink for pushed point batches; XCloudDevice registers one per device when it
 * subscribes.
 */
package xzy.cloud;

interface PointListener {
    void onPointMessage(Point[] points);
}
