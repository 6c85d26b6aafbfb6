package info.lantador.ebpocketfree;

/**
 * Single shared Bookmark for recent entries, kept apart from UserBookmark's instance.
 */
public class Recent extends Bookmark {
	// The static instance
    private static final Recent sInstance = new Recent();

    // returns the instance 
    public static Recent getInstance() {
        return sInstance;
     }

}
