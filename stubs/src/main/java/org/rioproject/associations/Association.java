// Stand-in for Rio's org.rioproject.associations.Association (Rio is not served anywhere): the service the start found.
package org.rioproject.associations;

public class Association<T> {

	private final T service;

	public Association(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}

	@Override
	public String toString() {
		return "Association to " + service;
	}
}
