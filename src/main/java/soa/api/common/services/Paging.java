/*
 * Holds paging figures for a list reply as text: items, total items and offset. Jackson omits null
 * fields, so offset is left out of the JSON when it is never set.
 */
package soa.api.common.services;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Paging {

    private String items = null;
    private String totalItems = null;
    private String offset = null;

    public Paging() {
    }

    /**
     * Leaves offset null; the three-argument form fills all three fields, and no value is parsed
     * or checked as a number.
     */
    public Paging(String _items, String _totalItems) {
        this.items = _items;
        this.totalItems = _totalItems;
    }

    public Paging(String _items, String _totalItems, String _offset) {
        this.items = _items;
        this.totalItems = _totalItems;
        this.offset = _offset;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public String getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(String totalItems) {
        this.totalItems = totalItems;
    }

    public String getOffset() {
        return offset;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

}
