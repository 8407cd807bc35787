package soa.api.common.services;

/**
 * Number of items a count operation found.
 */
public class Count {

    private String totalItems = null;

    public String getTotalItems() {
        return totalItems;
    }
}
