/*
 * Woodstox StAX input factory tuned for speed that accepts XML 1.1 escaped characters in XML 1.0
 * input, with DTD support and external entities turned off.
 */
package com.company.office365.outlook.util;

import com.ctc.wstx.stax.WstxInputFactory;

import javax.xml.stream.XMLInputFactory;

public class MsWstxInputFactory extends WstxInputFactory {

    public MsWstxInputFactory() {
        super();
        configureForSpeed();
        getConfig().doAllowXml11EscapedCharsInXml10(true);
        // external entities are never resolved
        setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    }
}
