/*
 * Adds nothing to ZRenderer; ThievesView installs an instance as its renderer.
 */
package com.zaldelix.thieves;

import com.zf.ZRenderer;

public class GameRenderer extends ZRenderer {
}
