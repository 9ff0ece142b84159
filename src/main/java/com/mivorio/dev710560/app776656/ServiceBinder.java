package com.mivorio.dev710560.app776656;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: hands the bound client the service itself.
 */
public class ServiceBinder<S> extends Binder {
	/**
	 * Weak, so the binder doesn't keep the service alive; get() may return null.
	 */
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		this.serviceRef = new WeakReference<S>(service);
	}
}
