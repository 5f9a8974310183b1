package com.zf;

import android.content.Intent;

/**
 * Gets every result that comes back to the game activity; true means the result was handled.
 */
public interface ActivityResultListener {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
