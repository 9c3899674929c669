package org.ow2.choreos.xsa.xsb.platforms.apis.generic.synchronization;

/** A gate: waitOn blocks until release, until reset closes it again. */
public class Synchronizer {

	private boolean released;

	public synchronized void waitOn() throws InterruptedException {
		while (!released)
			wait();
	}

	public synchronized void release() {
		released = true;
		notifyAll();
	}

	public synchronized void reset() {
		released = false;
	}
}
