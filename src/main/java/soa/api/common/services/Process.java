package soa.api.common.services;

/**
 * Operation run by the scheduler.
 */
public class Process {

    private String operation = null;

    public String getOperation() {
        return operation;
    }
}
