/*
 * Keeps a class-wide list of lines, read once from a classpath resource, and hands entries out by
 * zero-based index while recording the last index and text chosen. CipherSecureList uses these
 * entries as passwords.
 */
package com.syrinex.crypto.web.identification.data;

import com.pelravex.common.GenericBase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class SecureList extends GenericBase{

	/**
	 * Shared by all instances and filled by the static initializer before any constructor runs.
	 */
	static Vector lista = null;
	private String textSelected = null;
	private int lastId;
	private int max = 0;

	public SecureList (){
		max = lista.size();
	}
	
	public SecureList (int id){
		max = lista.size();
		getValue(id);
	}
	
	public String getValue(int id){
		String result = null;

		// An index outside 0 to size-1 throws from Vector.get; entries are returned trimmed.
		result = (String)lista.get(id);
		result = result.trim();
		
		this.lastId = id;
		this.textSelected = result;
		
		return result;
	}
	
	public static void main(String[] args) {
		SecureList secureL = new SecureList();
		String key = secureL.getValue(0);
		for (int cont = 1; cont < secureL.getMax(); cont++){
			key = secureL.getValue(cont);
		}
	}
	
	private static void loadList(){
		try{
			if(null == lista ){
				// The Vector is created before reading, so a missing resource or read error leaves
				// it empty or partial, and max is smaller to match.
				lista = new Vector();
		            InputStream is = SecureList.class.getResourceAsStream("elementsecurecertificate.esc");

						BufferedReader buff = new BufferedReader(new InputStreamReader(is));
						String inputLine = "";
						while ((inputLine = buff.readLine()) != null){
							lista.add(inputLine);
						}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * @return the textSelected.
	 */
	public String getTextSelected() {
		return textSelected;
	}
	/**
	 * @param textSelected the textSelected to set.
	 */
	public void setTextSelected(String textSelected) {
		this.textSelected = textSelected;
	}
	/**
	 * @return the lastId.
	 */
	public int getLastId() {
		return lastId;
	}
	/**
	 * @param lastId the lastId to set.
	 */
	public void setLastId(int lastId) {
		this.lastId = lastId;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}
	
	static {
		loadList();
	}
}
