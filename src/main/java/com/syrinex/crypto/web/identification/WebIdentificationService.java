package com.syrinex.crypto.web.identification;

import com.pelravex.common.exception.SevereException;
import com.syrinex.crypto.web.identification.data.Petition;

import java.io.IOException;

/**
 * Interfaz para identificacion web.
 *
 */
public interface WebIdentificationService {

	public static final String NAME = "WebIdentificationService";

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
     * @param textMessage mensaje de respuesta.
     * @throws IOException .
     * @throws SevereException .
     */
    public void processPetition(Petition petition, String textMessage) throws IOException, SevereException;


    /** <p>Devuelve peticion pendiente en curso.</p>
     * @return Petition peticion pendiente que esta en curso.
     * @throws IOException .
     * @throws SevereException .
     */
    public Petition getPendentPetition() throws IOException, SevereException;
}
