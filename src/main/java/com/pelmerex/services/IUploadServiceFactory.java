package com.pelmerex.services;

/**
 * Creates IUploadService instances of the class named last by the calling thread.
 */
public interface IUploadServiceFactory {

	public static class ServiceFactory extends ImplementationFactory<IUploadService> {

		private static final ServiceFactory instance = new ServiceFactory();

		public static ServiceFactory getInstance() {
			return instance;
		}
	}
}
