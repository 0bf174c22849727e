/*
 * Destroys native objects after their Java owners are collected. Each reference is a phantom
 * reference on the owner, linked into a static doubly linked list rooted at root, so the reference
 * itself stays reachable. A cleanup thread takes enqueued references, calls their destroyer with
 * the native handle, and unlinks them under the class lock.
 */
package com.welronix.util;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;

public class NativeObjectDestructionReference extends PhantomReference {
	private static final ReferenceQueue NATIVE_DESTRUCTION_QUEUE = new ReferenceQueue();
	/**
	 * Head of the list; linking keeps references reachable, since an unreachable phantom reference
	 * is never enqueued.
	 */
	private static NativeObjectDestructionReference root;
	
	private NativeObjectDestroyer destroyer;
	private long object;
	private NativeObjectDestructionReference next, previous;
	
	static {
		Thread cleanupThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						// Blocks until an owner has been collected; an interrupt is swallowed and
						// the loop waits again.
						NativeObjectDestructionReference reference = (NativeObjectDestructionReference) NATIVE_DESTRUCTION_QUEUE.remove();
						reference.destroyer.destroy(reference.object);
						// Unlinking uses the same class lock as the constructor's insertion; a
						// reference with no predecessor is the head, so root moves to its
						// successor.
						synchronized (NativeObjectDestructionReference.class) {
							if (reference.next != null) {
								reference.next.previous = reference.previous;
							}
							if (reference.previous != null) {
								reference.previous.next = reference.next;
							} else {
								root = reference.next;
							}
						}
					} catch (InterruptedException e) {
						// do nothing!
					}
				}
			}
		}, "Native Object Cleanup Thread");
		cleanupThread.start();
	}
	
	public NativeObjectDestructionReference(Object obj, long nativeObject, NativeObjectDestroyer destroyer) {
		super(obj, NATIVE_DESTRUCTION_QUEUE);
		this.destroyer = destroyer;
		this.object = nativeObject;
		synchronized (NativeObjectDestructionReference.class) {
			next = root;
			if (root != null) {
				root.previous = this;
			}
			root = this;
		}
	}
	
}
