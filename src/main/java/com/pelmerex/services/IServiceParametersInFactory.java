package com.pelmerex.services;

/**
 * Creates IServiceParametersIn instances of the class named last by the calling thread.
 */
public interface IServiceParametersInFactory {

	public static class ServiceParametersInFactory {

		private static final ServiceParametersInFactory instance = new ServiceParametersInFactory();

		/**
		 * Each thread names its own class, so calls on other threads never create another's.
		 */
		private final ThreadLocal<String> implementationClassName = new ThreadLocal<String>();

		public static ServiceParametersInFactory getInstance() {
			return instance;
		}

		public void setImplementationClassName(String className) {
			implementationClassName.set(className);
		}

		public IServiceParametersIn create() {
			try {
				return (IServiceParametersIn) Class.forName(implementationClassName.get()).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("Cannot create " + implementationClassName.get(), e);
			}
		}
	}
}
