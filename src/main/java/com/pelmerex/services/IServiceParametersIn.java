/*
 * Declares accessors for parameter names and types, the type of one parameter by name, and
 * scheduling, time-zone and async settings.
 */
package com.pelmerex.services;

public interface IServiceParametersIn {
    public String[] getParametersNames();
    public String[] getParametersTypes();
    public String getParameterType(String name);
    
    public String getScheduled();
    public String getTimeZone();    
    public boolean isAsync();
}
