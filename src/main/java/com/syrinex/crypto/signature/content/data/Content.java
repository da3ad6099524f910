package com.syrinex.crypto.signature.content.data;

/**
 * El contenido por defecto de los objetos de firma digital.
 * Interfaz de marcado que sirve de base para el acceso a contenidos
 * de firmas realizadas sobre <em>Datos MIME</em>, <em>HTML</em> u
 * <em>XMLDSig Active Elements</em>.
 *
 */
public interface Content
{
}
