/*
 * Gate for OneNote resources, typed to the base response and adding no members.
 */
package com.company.office365.outlook.gate;

import com.company.office365.outlook.gate.model.item.BaseResponse;

public interface OneNoteResourceGate extends Office365Gate<BaseResponse> {
}
