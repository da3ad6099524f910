/*
 * Decides whether an XML permissions document grants a key, returning 1 for granted and 0
 * otherwise. The stream overload parses and matches. The file-name overload opens a file and
 * passes it on. The signed-data overload writes the signed content into memory through the
 * signature service and parses those bytes. Each overload catches its exceptions instead of
 * throwing them.
 */
package com.syrinex.crypto.tradiseslc.utils;

import com.pelravex.utils.XmlUtils;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.server.SignatureServerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LicensesUtils
{
	
   public static void main(String[] args)
   {
      // Runs the file-name check once with fixed arguments and prints the 0 or 1 it returns.
      int resp = checkLicense("C:\\proyects\\Admin_tiny\\Bin\\xmlspermisos\\permisosAR.xml","selfsignedar","8");
      System.out.println("Licencia valida : "+resp);
   }
   
   public static int checkLicense(SignatureServerImpl signService, SignedData signedData,String key, String idAR)
   {
       int result = 0;
       try
       {
     	   // The signed content is buffered fully in memory so the stream parser can read it; any
     	   // failure while saving or parsing gives 0.
     	   ByteArrayOutputStream bOut = new ByteArrayOutputStream();
     	   signService.saveSignedContent(signedData, bOut);
     	   ByteArrayInputStream bIn =  new ByteArrayInputStream(bOut.toByteArray());
           result = checkLicense(bIn, key, idAR);
       }
       catch (Exception ex)
       {
           result = 0;
       }
       return result;
   }
   
  public static int checkLicense(InputStream iStream, String key, String idAR)
  {
	  int result = 0;
      try
      {
          Document doc = XmlUtils.readDOMDocument(iStream);
          Element elem = doc.getDocumentElement();
          // getElementsByTagName finds matching elements at any depth below the root, in document
          // order. The loop checks all of them without stopping at a match, so a later mismatch
          // never resets an earlier 1.
          NodeList nList = elem.getElementsByTagName("permisoar");
          for(int i=0; i < nList.getLength(); i++)
          {
             Node node = nList.item(i);
             // The first child's value is taken as the element's text. An element with no child
             // makes this throw, which ends the scan, and result keeps whatever value it had by
             // then.
             String value = node.getFirstChild().getNodeValue();
             System.out.println("Value : "+value);
             if( value.equals(key))
             {
            	  // An idAR of "0" accepts any key match whatever its AR attribute; any other idAR
            	  // must equal that attribute. For example, key "abc" with idAR "8" matches
            	  // <permisoar AR="8">abc</permisoar> but not AR="3".
            	  if( "0".equals(idAR))
            	  {
            		  result = 1;
            	  }
            	  else
            	  {
                  	 Node nodeAttr = node.getAttributes().getNamedItem("AR");
                  	 String valueAR =  nodeAttr.getNodeValue();
                  	 System.out.println("valueAR : "+valueAR);
                  	 if( valueAR.equals(idAR))
                  	 {
                  		  result = 1;                  		
                  	 }
            	  }
             }
          }
      }
      catch(Exception ex)
      {
    	  ex.printStackTrace();
      }
      return result;
  }
  public static int checkLicense(String filename, String key, String idAR)
  {
	  int result = 0;
      try
      {
    	  FileInputStream fIn = new FileInputStream(filename);
          result = checkLicense(fIn, key, idAR);
          fIn.close();
      }
      catch(Exception ex)
      {
    	  ex.printStackTrace();
      }
      return result;
  }
}
