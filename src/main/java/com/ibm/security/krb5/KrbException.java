package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

/**
 * Kerberos exception class.
 */

public class KrbException extends Exception 
                          
{
  private static final long serialVersionUID = 2128533996461728859L;

  private int returnCode;           
  private KRBError krbError = null;
  private String message;
  private String className;
  private static final String[] strings;

  // Decodes the string table used by this class.
  static {
    String[] table = new String[] {"", "", "", "", "", "", "", ""};
    for (int i = 0; i < table.length; i++) {
      table[i] = decode(table[i]);
    }
    strings = table;
  }

  private static String decode(String s) {
    char[] cs = s.toCharArray();
    int i = 0;
    while (i < cs.length) {
      int key;
      switch (i % 5) {
        case 0:
          key = 126;
          break;
        case 1:
          key = 38;
          break;
        case 2:
          key = 43;
          break;
        case 3:
          key = 35;
          break;
        default:
          key = 30;
          break;
      }
      cs[i] = (char) (cs[i] ^ key);
      i++;
    }
    return new String(cs).intern();
  }

//
// Constructors
//

 /**
  * Make a KrbException from a return code only.
  * @param cl class name to be used in the exception message, or null.
  * @param errc an error code.
  */
    protected KrbException(String cl, int errc)
        {
        this(errc);
        if (cl != null) className = cl; 
        }

  /**
   * Construct a Krb exception from an error message key and the items
   * that are to be included in the error message.
   * 
 * @param cl
 * 			Class name to be used in the exception message, or null.
 * @param errKey
 * 			The key for an error message.
 * @param args
 * 			The arguments that go into the message text.
 */
    protected KrbException(String cl, String errKey, Object[] args) {
    	this(errKey,args);
    	if (cl != null) className = cl;
    }
    
/**
 * Construct a Krb exception from error code, a message key and arguments.
 * 
* @param cl
* 			Class name to be used in the exception message, or null.
* @param errCode
* 			The first level error code.
* @param errKey
* 			The key for an error message.
* @param args
* 			The arguments that go into the message text.
*/
  protected KrbException(String cl, int errCode, String errKey, Object[] args) {
	this(errCode, errKey, args);
	if (cl != null) className = cl;
  }
    
/**
* Construct a Krb exception from a message that is either a key or a raw message.
* @param cl
* 			Class name to be used in the exception message, or null.
* @param msg
* 			A message string, a key or a raw message depending on the flag.
* @param useRawMsg
* 			True: use raw message, False, use key to grab message.
*/
  protected KrbException(String cl, String msg, boolean useRawMsg) {
    this(msg, useRawMsg);
    if (cl != null) className = cl;
  }    

	/**
	 * Construct a Krb exception from a message key and its arguments.
	 * @param msg
	 * 			message key
	 * @param arg
	 * 			Arguments that go into the error message
	 */
	public KrbException(String msg, Object[] arg) {  	
		className = strings[7];
		if(msg != null){ 	  	
			PropertyResource res = PropertyResource.getExceptionInstance();
			if (arg != null) {
				message = res.getFormattedString(msg, arg);
			} else {
				message = res.getString(msg);
			}
		}
	}
    
  /**
   * Make a KrbException from a return code only.
   * @param errc an error code.
   */
  public KrbException(int errc)
    {
   	className = strings[5];
	returnCode = errc;
	message = errorMessage(returnCode);
    } 

  /**
   * Make a KrbException from an error code and
   * a KRB-ERROR message
   * @param errc an error code.
   * @param errMsg the KRB-ERROR message.
   */
  public KrbException(int errc, KRBError errMsg)
  {
		className = strings[1];
		returnCode = errc;
		message = errorMessage(returnCode);
		krbError = errMsg;
  }	

  /**
   * Construct a Krb exception from an error code, a key and arguments
   * which will be converted to a message via PropertyResource
   * 
   * @param errCode
   * 			The first level error code
   * @param errKey
   * 			The message key
   * @param args
   * 			The list of objects that go into the message text
   * 			defined by the message key.
   */
  public KrbException(int errCode, String errKey, Object[] args) {
    this(errKey, args);
    returnCode = errCode;
  }        
  
  /**
   * Construct a Krb exception from an error code and
   * a message text.
   * 
   * @param errCode
   *          The first level error code
   * @param msg
   *          the message text or key
   * @param useRawMsg
   *          True: use raw message, False, use key to grab message.
   */  
  public KrbException(int errCode, String msg, boolean useRawMsg) {
    this.className = strings[0];
    if (useRawMsg) {
      message = msg;
    } else {
      PropertyResource res = PropertyResource.getExceptionInstance();
      message = res.getString(msg);
    }
    returnCode = errCode;
  }
  
  public KrbException(String errKey, boolean useRawMsg)
  {
        className = strings[6];
        if(useRawMsg) message = errKey;
        else
        {
            PropertyResource res = PropertyResource.getExceptionInstance();
            message = res.getString(errKey);
        }
  }
  
  public KrbException(String errKey, Object[] args, I18NResource bundle)
    {
        className = strings[2];
		if(errKey != null && bundle != null)
		{
			if(args != null) message = bundle.getFormattedString(errKey, args);
			else message = bundle.getString(errKey);
		}
    }
  
  public KrbException(int errCode, String errKey, Object[] args, I18NResource bundle)
    {
		this(errKey, args, bundle);
        returnCode = errCode;
    }
  
  protected KrbException(String cl, int errCode, String str)
    {
        this(errCode);
        if (cl != null) className = cl; 
        StringBuffer bf = new StringBuffer();
        bf.append(message);
        bf.append(" ");
        bf.append(str);
        message = bf.toString();
		returnCode = errCode;
    }

  public int returnCode() {
    return returnCode;
  }
  
  public String returnCodeMessage() {
	return errorMessage(returnCode);
  }

  public static String errorMessage(int err_code) {
	PropertyResource res = PropertyResource.getExceptionInstance();
	String key = Krb5.getErrorMessageKey(err_code);
	
	if (key != null) {
		return res.getString(key);
	} 
    return null;
  }

  @Override
  public String toString()
  {
	  PropertyResource generalInstance = PropertyResource.getGeneralInstance();
	  if (message != null) return generalInstance.getFormattedString(strings[4], 
			                                                   			new Object[] {className, 
			                                                           			new Integer(returnCode), 
			                                                           			message});
	    return generalInstance.getFormattedString(strings[3],
	    										new Object[] {className, 
	    												  		new Integer(returnCode)});
  }
  
  /**
   * Returns the error message string
   * @return String
   */
  @Override
  public String getMessage()
  {
  	return message;
  }
  
  public KRBError getError() {
	  return krbError;
  }
  
    @Override
    public int hashCode()
    {
        int hash = 17;
        hash = 37 * hash + returnCode;
        if(null != krbError)
            hash = 37 * hash + krbError.hashCode();
        return hash;
    }
    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(!(obj instanceof KrbException))
            return false;
        KrbException otherkrb = (KrbException)obj;
        if(returnCode != otherkrb.returnCode)
            return false;
        if(krbError == null)
            return otherkrb.krbError == null;
        else
            return krbError.equals(otherkrb.krbError);
    }
    
}
