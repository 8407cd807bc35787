package com.pelmerex.services;

/**
 * Creates IServiceParametersIn instances of the class named last by the calling thread.
 */
public interface IServiceParametersInFactory {

	public static class ServiceParametersInFactory extends ImplementationFactory<IServiceParametersIn> {

		private static final ServiceParametersInFactory instance = new ServiceParametersInFactory();

		public static ServiceParametersInFactory getInstance() {
			return instance;
		}
	}
}
