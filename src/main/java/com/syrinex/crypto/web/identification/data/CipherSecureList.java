/*
 * Encrypts a key string with a password picked by index from the shared SecureList, and hides that
 * index inside a session id string. cipher inserts the two index digits into the id (see getID),
 * encrypts the key through CipherUtils and keeps its hex text (see getKey). decipher reverses
 * this: parseID recovers the index and strips the digits. The constructors run one of the two at
 * once, according to the action value.
 */
package com.syrinex.crypto.web.identification.data;

import com.syrinex.crypto.utils.CipherUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class CipherSecureList extends SecureList{
	
	public static int CIPHER = 0;
	public static int DECIPHER = 1; 
	
	private String id;
	private String key;
	/**
	 * When true, logText also prints to stdout; only the four-argument constructor sets it, and
	 * only for CIPHER.
	 */
	public boolean bymain = false;
	
	private void logText(String text) {
		getLogger().finest(text);
		if (bymain)
			System.out.println(text);
	}
	
	private String encodeBase64(String text) {
		String result = "";
		
		try{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			bout.reset();		
			Base64.encode(text.getBytes(), bout);
			result = new String(bout.toByteArray());
			
		}catch(Exception ex){
			
		}
		return result;
	}
	
	private String decodeBase64(String text) {
		String result = "";
		
		try{
			result = new String(Base64.decode(text.getBytes()));			
		}catch(Exception ex){
			
		}
		return result;
	}
	
	private String encodeHex(String text) {
		String result = "";
		
		try{
			result = new String(Hex.encode(text.getBytes()));
		}catch(Exception ex){
			
		}
		return result;
	}
	
	
	private String encodeHex(byte[] text) {
		String result = "";
		
		try{
			result = new String(Hex.encode(text));
		}catch(Exception ex){
			
		}
		return result;
	}
	
	public String decodehex(String text) {
		String result = "";
		
		try{
			result = new String(Hex.decode(text.getBytes()));
		}catch(Exception ex){
			
		}
		return result;
	}

	/**
	 * A failed decode yields an empty array, which decipher still passes on to decrypt.
	 */
	public byte[] decodebytehex(String text) {
		byte[] result = new byte[0];
		
		try{
			result = Hex.decode(text.getBytes());
		}catch(Exception ex){
			
		}
		return result;
	}
	
	
	public CipherSecureList(){
		
	}
	
	public CipherSecureList(String key, String id, int action){
		if( action == CIPHER){
			// The index runs from 0 to 99, so the list needs at least 100 entries.
			int idpos = (int)(Math.random() * 100.0);
			cipher(key, id, idpos);
		}
		// An action other than CIPHER or DECIPHER leaves id and key null.
		if( action == DECIPHER)
			decipher(key, id);
	}
	
	public CipherSecureList(String key, String id, int action, int idposaux){
		if( action == CIPHER){
			bymain = true;
			int idpos = idposaux;
			cipher(key, id, idpos);
		}
		if( action == DECIPHER)
			decipher(key, id);
	}
	
	public int parseID(String id){
		int result = 0;
		// The digits at positions 2 and 4 form the index and are then removed. Example: AB0C7DEF
		// gives 0*10+7 = 7 and id ABCDEF.
		result = Integer.parseInt(id.substring(2, 3)) * 10 + Integer.parseInt(id.substring(4, 5));
		
		String ResultText = "";
		for(int cont = 0; cont < id.length(); cont++){
			if( cont != 2 && cont != 4)
				ResultText += id.substring(cont, cont + 1);
		}
		this.id = ResultText;
		
		return result;
	}	
	
	public void insertID(String key, int id){
		String keyResult = "";
		String idString = Integer.toString(id);
		// Padding to two digits lets parseID read exactly two positions; the digits go before
		// characters 2 and 3, so ABCDEF with 7 becomes AB0C7DEF.
		if( id < 10)
			idString = "0" + idString;
		
		for(int cont = 0; cont < key.length(); cont++){
			if( cont == 2 )
				keyResult += idString.substring(0, 1);
			if( cont == 3 )
				keyResult += idString.substring(1, 2);
			
			keyResult += key.substring(cont, cont+1);

		}
		this.id =  keyResult;
	}
	
	
	
	public String cipher(String key, String id, int posValue){
		String result = null;
		
		try{
			String psw = super.getValue(posValue);
			// Here the id argument is the session id and posValue is the list index; the marked id
			// lands in this.id.
			insertID(id, posValue);
			
			result = key;
			
			ByteArrayInputStream binputarray = new ByteArrayInputStream(key.getBytes());
			ByteArrayOutputStream boutputarray = new ByteArrayOutputStream();
			
			// Encrypted bytes are hex-encoded to give a printable string; any failure leaves key
			// null.
			if (CipherUtils.encrypt(psw, binputarray, boutputarray)){
				result = encodeHex( boutputarray.toByteArray() );
			}else{
				result = null;
				logText("no ha encriptado");
			}
			
		}catch(Exception ex){
			// sin cifrar no hay resultado: nunca la clave en claro
			result = null;
			getLogger().throwing(this.getClass().getName(), "CipherSecureList cipher", ex);
		}
		
		this.key = result;
		return result;
	}
	
	public String decipher(String key, String id){
		int idKey = parseID(id);
		// parseID must run first, because it yields the list index and replaces this.id with the
		// unmarked id.
		String psw = super.getValue(idKey);
		String result = key;
		try{
			byte[] keybyte = decodebytehex(key); 
			
			ByteArrayInputStream binputarray = new ByteArrayInputStream(keybyte);
			ByteArrayOutputStream boutputarray = new ByteArrayOutputStream();
			
			if ( CipherUtils.decrypt(psw, binputarray, boutputarray) ){
				result = new String(boutputarray.toByteArray());
			}else
				result = null;
			
			// On an exception this.key keeps its previous value; only the return value is null.
			this.key = result;
		}catch(Exception ex){
			result = null;
			getLogger().throwing(this.getClass().getName(), "CipherSecureList decipher", ex);
		}
		return result;
	}
	
	public static void main(String[] args) {
		System.out.println("hola..... main");
		Security.addProvider(new BouncyCastleProvider());
		
		// Runs 200 cipher and decipher round trips with random indexes and prints whether each
		// recovered key equals the input.
		for(int cont = 0;cont < 200 ;cont++){
			System.out.println("-------" + Integer.toString(cont) + "-------");
			String key = "31081b06313735332d38";
			CipherSecureList cSecureL11 = new CipherSecureList(key, "F701B3277F0F566DBF90DA8F86773BA4", CipherSecureList.CIPHER);
			System.out.println("cSecureL11 cipher key : " + cSecureL11.getKey() + " session " + cSecureL11.getID());
			String R11 = cSecureL11.decipher(cSecureL11.getKey(), cSecureL11.getID());
			System.out.println("cSecureL11 de key : " + cSecureL11.getKey() + " session " + cSecureL11.getID());
			System.out.println("cSecureL11 de key : " + cSecureL11.getKey() + " equal  " + key + " :" + String.valueOf(key.equals(cSecureL11.getKey())));
		}
	}
	

	public String getID(){
		return id;
	}
	
	public String getKey(){
		return key;
	}
	
}
