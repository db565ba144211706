/*
 * Message gate type with path segments for messages, delta queries, moves and permanent deletion,
 * and no extra methods.
 */
package com.company.office365.outlook.gate;

import com.company.office365.outlook.gate.model.item.Message;

public interface MessageGate extends Office365Gate<Message> {

    String MESSAGES_PATH = "messages";

    String DELTA_PATH = "delta";

    String MOVE_PATH = "move";

    String PERMANENT_DELETE_PATH = "permanentDelete";
}
