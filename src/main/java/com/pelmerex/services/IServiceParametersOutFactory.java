package com.pelmerex.services;

/**
 * Creates IServiceParametersOut instances of the class named last by the calling thread.
 */
public interface IServiceParametersOutFactory {

	public static class ServiceParametersOutFactory {

		private static final ServiceParametersOutFactory instance = new ServiceParametersOutFactory();

		/**
		 * Each thread names its own class, so calls on other threads never create another's.
		 */
		private final ThreadLocal<String> implementationClassName = new ThreadLocal<String>();

		public static ServiceParametersOutFactory getInstance() {
			return instance;
		}

		public void setImplementationClassName(String className) {
			implementationClassName.set(className);
		}

		public IServiceParametersOut create() {
			try {
				return (IServiceParametersOut) Class.forName(implementationClassName.get()).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("Cannot create " + implementationClassName.get(), e);
			}
		}
	}
}
