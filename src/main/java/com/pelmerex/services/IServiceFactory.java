package com.pelmerex.services;

/**
 * Creates IService instances of the class named last by the calling thread.
 */
public interface IServiceFactory {

	public static class ServiceFactory {

		private static final ServiceFactory instance = new ServiceFactory();

		/**
		 * Each thread names its own class, so calls on other threads never create another's.
		 */
		private final ThreadLocal<String> implementationClassName = new ThreadLocal<String>();

		public static ServiceFactory getInstance() {
			return instance;
		}

		public void setImplementationClassName(String className) {
			implementationClassName.set(className);
		}

		public IService create() {
			try {
				return (IService) Class.forName(implementationClassName.get()).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("Cannot create " + implementationClassName.get(), e);
			}
		}
	}
}
