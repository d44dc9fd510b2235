package unnamed;

import calrarel.CalraRel;

/**
 * One HTTP request of the world; TimeoutWatcher3 watches it for its delay.
 */
public final class PageFetcher3 {
	public long delay;
	public volatile boolean running;
	public String kind;

	static {
		CalraRel.classLoaded("er");
	}

	public PageFetcher3(String kind, long delay) {
		this.kind = kind;
		this.delay = delay;
	}

	public final void sendUserAgent(String userAgent) {
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("er");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
