/* Stand-in for the app's native streamer library: empty, so that System.loadLibrary("streamer")
 * finds it. The app decodes its frames in Java. */
