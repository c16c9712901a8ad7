package com.ralreria.Naff;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handed out by AudioService and AudioCacheService. Clients in the same process take
 * the service from serviceRef; the weak reference keeps a leaked binder from holding the service.
 */
public class ServiceBinder<T extends Service> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<>(service);
	}
}
