package com.syrinex.crypto.signature.timestamp.data.impl;

import com.pelravex.common.GenericBase;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Base de los responders de sellado de tiempo: guarda la URL y el estado de la conexión, y
 * construye y comprueba las peticiones RFC 3161. El transporte de la petición lo da cada
 * subclase en getTimeStampResponse.
 */
public abstract class BasicTimestampResponder extends GenericBase implements TimestampResponder
{
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * URL del responder.
	 */
	private final String url;

	/**
	 * Servicio de sellado de tiempo al que pertenece el responder.
	 */
	protected TimestampService tsService;

	/**
	 * Lo ponen a true los connect de las subclases cuando el servidor acepta la sesión.
	 */
	protected boolean connected = false;

	public BasicTimestampResponder(String url, TimestampService tsService)
	{
		this.url = url;
		this.tsService = tsService;
	}

	public String getURL()
	{
		return url;
	}

	public boolean isConnected()
	{
		return connected;
	}

	/**
	 * The time of the responder is the time of a token that it issues, so it is the TSA's own
	 * clock.
	 */
	public Date getServerTime() throws CommunicationException, BadFormatException
	{
		return requestTSToken(String.valueOf(System.currentTimeMillis()).getBytes()).getTimestamp();
	}

	/**
	 * Sends a SHA-1 request with a random nonce, asking for the TSA certificates, and checks
	 * that the token answers it. A refusal of the server is a CommunicationException and a
	 * token that does not match the request a BadFormatException.
	 */
	public TimestampTokenCertificateChain requestTSToken(byte[] data) throws CommunicationException, BadFormatException
	{
		TimeStampRequest tsRequest;
		try
		{
			TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
			reqGen.setCertReq(true);
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
			tsRequest = reqGen.generate(TSPAlgorithms.SHA1, digest, BigInteger.valueOf(RANDOM.nextLong()));
		}
		catch(Exception ex)
		{
			throw buildIllegalStateException(ex);
		}
		TimeStampResponse tsResponse = getTimeStampResponse(tsRequest);
		TimeStampToken tsToken = tsResponse.getTimeStampToken();
		if(tsToken == null)
			throw new CommunicationException("El servidor de sellado de tiempo ha rechazado la petición (" + tsResponse.getStatus() + "): " + tsResponse.getStatusString());
		try
		{
			tsResponse.validate(tsRequest);
			return new TimestampTokenCertificateChainImpl(tsToken);
		}
		catch(Exception ex)
		{
			throw new BadFormatException("La respuesta de sellado de tiempo no corresponde a la petición", ex);
		}
	}

	/**
	 * Sends the request to the responder and returns its answer.
	 */
	protected abstract TimeStampResponse getTimeStampResponse(TimeStampRequest tsRequest) throws CommunicationException, BadFormatException;
}
