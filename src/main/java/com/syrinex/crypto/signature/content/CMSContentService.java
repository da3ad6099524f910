package com.syrinex.crypto.signature.content;

import com.syrinex.crypto.signature.content.data.CMSContent;

/**
 * Servicio para construir contenidos CMS.
 *
 */
public interface CMSContentService
{
    /**
     * Construye un contenido CMS con los datos dados.
     *
     * @param data Los datos.
     * @return El contenido.
     */
    public CMSContent buildCMSContent(byte[] data);
}
