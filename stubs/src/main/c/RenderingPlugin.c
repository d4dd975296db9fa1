/* Stand-in for the native RenderingPlugin library that UnityCardboardActivity loads. It renders
 * nothing: it only lets System.loadLibrary("RenderingPlugin") succeed off a device. */
