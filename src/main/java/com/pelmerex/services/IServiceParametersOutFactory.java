package com.pelmerex.services;

/**
 * Creates IServiceParametersOut instances of the class named last by the calling thread.
 */
public interface IServiceParametersOutFactory {

	public static class ServiceParametersOutFactory extends ImplementationFactory<IServiceParametersOut> {

		private static final ServiceParametersOutFactory instance = new ServiceParametersOutFactory();

		public static ServiceParametersOutFactory getInstance() {
			return instance;
		}
	}
}
