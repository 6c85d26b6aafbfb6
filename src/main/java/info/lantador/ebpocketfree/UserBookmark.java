/*
 * Holds the one shared Bookmark instance for user bookmarks, returned by getInstance.
 */
package info.lantador.ebpocketfree;

public class UserBookmark extends Bookmark {
	private static final UserBookmark sInstance = new UserBookmark();

	// returns the instance 
    public static UserBookmark getInstance() {
        return sInstance;
     }

}
