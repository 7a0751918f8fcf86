package com.elrizo.JonitaGandhiSongs;

import android.os.Binder;

/**
 * Hands the service it was made with to the clients bound to it.
 */
public class ServiceBinder<T> extends Binder
{
	/**
	 * Final, so every client bound to this binder gets the same service.
	 */
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
