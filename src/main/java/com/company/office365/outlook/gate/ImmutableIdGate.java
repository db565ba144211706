/*
 * Gate for translating a user's item identifiers into immutable, REST or EWS form through one path
 * segment; each method takes a user id and an id list and returns a string map.
 */
package com.company.office365.outlook.gate;

import com.company.office365.outlook.gate.model.item.ImmutableId;

import java.util.List;
import java.util.Map;

public interface ImmutableIdGate extends Office365Gate<ImmutableId> {

    String IMMUTABLE_ID_PATH = "translateExchangeIds";

    Map<String, String> getImmutableIds(String userId, List<String> ids);

    Map<String, String> getRestIds(String userId, List<String> ids);

    Map<String, String> getEwsIds(String userId, List<String> ids);
}
