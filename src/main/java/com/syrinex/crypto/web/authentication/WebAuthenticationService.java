package com.syrinex.crypto.web.authentication;

import com.pelravex.common.exception.SevereException;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.web.authentication.data.Petition;

import java.io.IOException;

/**
 * Interfaz para autenticacion web.
 *
 */
public interface WebAuthenticationService {

	public static final String NAME = "WebAuthenticationService";

    /** <p>Arranca el servidor.</p>
     * @param puerto puerto a abrir.
     * @throws IOException .
     * @throws SevereException .
     */
    public void start(int puerto) throws IOException, SevereException;

    /** <p>Arranca el servidor.</p>
     * @throws IOException .
     * @throws SevereException .
     */
    public void start() throws IOException, SevereException;

    /** <p>Devuelve si el servidor esta en linea.</p>
     * @throws IOException .
     * @throws SevereException .
     * @return true si esta en linea.
     */
    public boolean isConnected() throws IOException, SevereException;
	/**
	 * <p>Desconecta servidor.</p>
	 * @throws IOException .
     * @throws SevereException .
	 */
	public void finish() throws IOException, SevereException;

	/**
	 * <p>Espera peticion.</p>
	 * @throws IOException .
     * @throws SevereException .
	 * @return Petition peticion.
	 */
	public Petition waitForPetition() throws IOException, SevereException;

	/**
	 * <p>Procesa petititon.</p>
     * @param petition petition con los datos.
     * @param privateKeyCertificateChain clave del certificado.
     * @param password contrasena.
     * @throws IOException .
     * @throws SevereException .
     */
    public void processPetition(Petition petition, PrivateKeyCertificateChain privateKeyCertificateChain, String password) throws IOException, SevereException;
}
