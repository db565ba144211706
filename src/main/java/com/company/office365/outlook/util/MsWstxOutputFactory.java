/*
 * Woodstox StAX output factory tuned for speed whose stream writers run in XML 1.1 mode, enabled
 * on the underlying XmlWriter before each writer is created.
 */
package com.company.office365.outlook.util;

import com.ctc.wstx.api.WriterConfig;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.ctc.wstx.sw.XmlWriter;

import org.codehaus.stax2.XMLStreamWriter2;

public class MsWstxOutputFactory extends WstxOutputFactory {

    public MsWstxOutputFactory() {
        super();
        configureForSpeed();
    }

    @Override
    protected XMLStreamWriter2 createSW(String enc, WriterConfig cfg, XmlWriter xw) {
        xw.enableXml11();
        return super.createSW(enc, cfg, xw);
    }
}
