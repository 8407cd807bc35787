package com.pelmerex.services;

/**
 * Base of the service factories: creates instances of the class named last by the calling thread.
 */
public abstract class ImplementationFactory<T> {

	/**
	 * Each thread names its own class, so calls on other threads never create another's.
	 */
	private final ThreadLocal<String> implementationClassName = new ThreadLocal<String>();

	public void setImplementationClassName(String className) {
		implementationClassName.set(className);
	}

	@SuppressWarnings("unchecked")
	public T create() {
		try {
			return (T) Class.forName(implementationClassName.get()).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create " + implementationClassName.get(), e);
		}
	}
}
