/*
 * Calendar folder whose name is fixed by its only constructor. It has no setter.
 */
package com.company.office365.outlook.gate.model.item;

public class CalendarFolder extends BaseResponse {

    private static final long serialVersionUID = 7312159364641483623L;

    private String name;

    public CalendarFolder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
