/*
 * OneNote gate type with path segments for notebooks, sections, section groups, pages and page
 * content, plus the includeIDs parameter name.
 */
package com.company.office365.outlook.gate;

import com.company.office365.outlook.gate.model.item.OneNote;

public interface OneNoteGate extends Office365Gate<OneNote> {

    String ONE_NOTE_PATH = "onenote";

    String NOTEBOOK_PATH = "notebooks";

    String SECTION_PATH = "sections";

    String SECTION_GROUP_PATH = "sectionGroups";

    String PAGE_PATH = "pages";

    String CONTENT_PATH = "content";

    String INCLUDE_IDS_PARAM = "includeIDs";
}
