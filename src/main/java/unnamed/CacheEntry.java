package unnamed;

import javax.microedition.lcdui.Image;

/*==============================================================
	CacheEntry
	--------------------------------------------------------------
	Entry of the image cache: key, image and the time
	it was stored.
==============================================================*/
final class CacheEntry {
	public String name;
	public Image object;
	public long timestamp;

	/**
	 ** Constructor
	 */
	public CacheEntry() {
		name = null;
		object = null;
		// A timestamp of -1 marks an entry that has never been filled.
		timestamp = -1;
	}

	/**
	 ** Update entry properties
	 * 
	 * @param name Image key
	 * @param image Image
	 * @param force Not used
	 */
	public final void update(String name, Image image, boolean force) {
		this.name = name;
		object = image;
		// Records when the entry was stored; force has no effect.
		timestamp = System.currentTimeMillis();
	}
}
