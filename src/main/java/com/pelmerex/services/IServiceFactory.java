package com.pelmerex.services;

/**
 * Creates IService instances of the class named last by the calling thread.
 */
public interface IServiceFactory {

	public static class ServiceFactory extends ImplementationFactory<IService> {

		private static final ServiceFactory instance = new ServiceFactory();

		public static ServiceFactory getInstance() {
			return instance;
		}
	}
}
