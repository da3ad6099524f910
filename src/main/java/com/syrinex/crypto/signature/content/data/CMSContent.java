package com.syrinex.crypto.signature.content.data;

/**
 * Contenido de firmas CMS: los datos firmados tal cual.
 *
 */
public interface CMSContent extends Content
{
    /**
     * @return Los datos del contenido.
     */
    public byte[] getBytes();
}
