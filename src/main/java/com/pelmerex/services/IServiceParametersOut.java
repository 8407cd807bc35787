package com.pelmerex.services;

/**
 * Marks the reply of a service.
 */
public interface IServiceParametersOut {
}
