package com.syrinex.crypto.signature.content.data;

import org.w3c.dom.Document;

/**
 * Interfaz para acceder a objetos XMLDSig como contenido de objetos de firma digital.
 *
 */

public interface XMLDSigContent extends Content
{
    /**
     * Devuelve la representación XML del objeto XMLDSig.
     * Los objetos que implementen esta interfaz contendrán
     * un XMLDSig Active Element con firma avanzada.
     *
     * @return El <code>Document</code> que representa al XMLDSig.
     */
    public Document getXML();
}
