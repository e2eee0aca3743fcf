/*
 * A TimerTask whose run does nothing, so scheduling it has no effect on any tick.
 */
package com.prirara.zeo.media;

import java.util.TimerTask;

public class Score extends TimerTask {

	    @Override
	    public void run() {
	}
	}
