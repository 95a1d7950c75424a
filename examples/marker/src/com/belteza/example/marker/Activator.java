package com.belteza.example.marker;

import com.belteza.api.data.DataObjectHandlerInterface;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Starts the marker plug-in: registers its handler, which the program puts into File > data.
 */
public class Activator implements BundleActivator {

	@Override
	public void start(BundleContext context) {
		// Registered under the interface name, with no properties; the program's handler tracker
		// turns each such service into a File > data item.
		context.registerService(DataObjectHandlerInterface.class.getName(), new MarkerHandler(context), null);
	}

	/**
	 * The framework unregisters the handler service when the bundle stops.
	 */
	@Override
	public void stop(BundleContext context) {
	}
}
