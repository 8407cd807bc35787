package soa.api.common.services;

/**
 * Reply of a call run by the scheduler.
 */
public class Message extends Bean {
}
