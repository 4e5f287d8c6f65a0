/*
 * Wraps a SOAP web service as a set of blocking calls, one public method per service operation.
 * Each method builds a ksoap2 request named after the operation and adds its arguments as
 * properties named parameters1 to parametersN, most of them first passed through
 * CryptoUtil.encryptRsa. It then wraps the request in a SOAP 1.1 envelope, posts it to the static
 * serviceUrl and flattens the reply into a String, String[] or String[][] by walking fixed child
 * positions. Exceptions raised during the call and while reading the reply are caught inside each
 * method, so failure shows up only as an empty string, a null, or a partly filled array. Only the
 * login reply is decrypted here, with a key taken from the reply itself.
 */
package norsavio.com.uk.soap;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import norsavio.com.uk.security.CryptoUtil;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Apart from the namespace, instances hold no state of their own, so any instance behaves like any
 * other; the service address and token live in static fields shared across the process.
 */
public class GpfServiceClient {
	/**
	 * Public and static, so a single value is shared by every instance and can be reassigned from
	 * anywhere in the process.
	 */
	public static String token = "";
	/**
	 * Read afresh each time a method builds its transport, so assigning a new address redirects
	 * all later calls from every instance, while calls already under way keep the address they
	 * started with.
	 */
	public static String serviceUrl = "https://portal.example/GpfWebService.asmx";

	// Namespace of the Webservice - can be found in WSDL
    private String namespace = "http://tempuri.org/";

	
	//For [public token]
	public String requestPublicToken()
    {
        // The operation name must match the service method exactly; the server dispatches on it
        // together with the namespace, and the SOAP action passed to call below repeats both, so a
        // change to either must be made in both places.
        SoapObject request = new SoapObject(namespace, "Public_Token");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // The same envelope later receives the parsed reply, which getResponse reads back after
        // the call.
        envelope.setOutputSoapObject(request);
        // With dotNet set, ksoap2 serializes the request in the form an ASP.NET service expects,
        // and with implicitTypes false an xsi:type attribute is written for each value; every
        // method repeats these two settings.
        envelope.dotNet = true;
        envelope.implicitTypes = false;
        
        HttpTransportSE httpsTransportSE = new HttpTransportSE(serviceUrl);
        // debug makes the transport keep the raw request and response text, but the transport is
        // local and is dropped when the method returns.
        httpsTransportSE.debug = true;
        // Sets a process-wide system property on every call, so the value is visible to all other
        // code in the process and not only to this transport.
        System.setProperty("https:keepAlive", "False");
        try 
        {
        	// Blocks until the server answers or the connection fails. Android throws when network
        	// access runs on the main thread, and that exception would be swallowed below and turn
        	// into an empty result, so callers must run this from a background thread.
        	httpsTransportSE.call("http://tempuri.org/Public_Token", envelope);
            // The cast assumes the reply is a simple value; a structured reply makes the cast
            // throw, and the method then falls through to return an empty string.
            SoapPrimitive response = (SoapPrimitive)envelope.getResponse();
            if (response!=null) 
            {
            	return response.toString();
            }
        } 
        catch (Exception exception) 
        {
			// Unlike the other methods, this one only writes the failure to the debug log and
			// records nothing with Crashlytics.
			Log.d("samdev", exception.toString());
        }
        // Reached both on a null response and on any failure, so an empty string means no token
        // was obtained and cannot be told apart from a server that replied with an empty token.
        return "";
	}
	
	//For [temp_token]
	public String requestTempToken(String parameters1, String parameters2, String parameters3)
    {
        // The three arguments become parameters1 to parameters3 in that order; the server reads
        // them by these property names, so the position decides their meaning, not the Java
        // argument names.
        SoapObject request = new SoapObject(namespace, "temp_token");
        
        PropertyInfo parametersPropertyInfo1 = new PropertyInfo();
        parametersPropertyInfo1.setName("parameters1");
        // The first two arguments are RSA-encrypted by CryptoUtil before sending; anything
        // encryptRsa throws happens before the try block below and so reaches the caller instead
        // of being caught.
        parametersPropertyInfo1.setValue(CryptoUtil.encryptRsa(parameters1));
        parametersPropertyInfo1.setType(String.class);
        request.addProperty(parametersPropertyInfo1);
        
        PropertyInfo parametersPropertyInfo2 = new PropertyInfo();
        parametersPropertyInfo2.setName("parameters2");
        parametersPropertyInfo2.setValue(CryptoUtil.encryptRsa(parameters2));
        parametersPropertyInfo2.setType(String.class);
        request.addProperty(parametersPropertyInfo2);
        
        PropertyInfo parametersPropertyInfo3 = new PropertyInfo();
        parametersPropertyInfo3.setName("parameters3");
        // The third argument goes out as given, without encryption.
        parametersPropertyInfo3.setValue(parameters3);
        parametersPropertyInfo3.setType(String.class);
        request.addProperty(parametersPropertyInfo3);
        
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        envelope.dotNet = true;
        envelope.implicitTypes = false;
        
        HttpTransportSE httpsTransportSE = new HttpTransportSE(serviceUrl);
        httpsTransportSE.debug = true;
        System.setProperty("https:keepAlive", "False");
        try 
        {
        	httpsTransportSE.call("http://tempuri.org/temp_token", envelope);
            SoapPrimitive response = (SoapPrimitive)envelope.getResponse();
            if (response!=null) 
            {
            	return response.toString();
            }
        } 
        catch (Exception exception) 
        {
        	// Records the error as a Crashlytics custom key named after this class. Every method
        	// here uses that same key, so each failure overwrites the previous one and only the
        	// latest reaches a crash report.
        	Crashlytics.setString(GpfServiceClient.class.getSimpleName().toString(), exception.toString());
        }
        return "";
	}
	
	//For [verify token]
	public String verifyTempToken(String parameters1, String parameters2, String parameters3)
    {
        // Built exactly like the temp token request, with the first two arguments encrypted and
        // the third sent in plain form; only the operation name and the SOAP action differ.
        SoapObject request = new SoapObject(namespace, "temp_token_verify");
        
        PropertyInfo parametersPropertyInfo1 = new PropertyInfo();
        parametersPropertyInfo1.setName("parameters1");
        parametersPropertyInfo1.setValue(CryptoUtil.encryptRsa(parameters1));
        parametersPropertyInfo1.setType(String.class);
        request.addProperty(parametersPropertyInfo1);
        
        PropertyInfo parametersPropertyInfo2 = new PropertyInfo();
        parametersPropertyInfo2.setName("parameters2");
        parametersPropertyInfo2.setValue(CryptoUtil.encryptRsa(parameters2));
        parametersPropertyInfo2.setType(String.class);
        request.addProperty(parametersPropertyInfo2);
        
        PropertyInfo parametersPropertyInfo3 = new PropertyInfo();
        parametersPropertyInfo3.setName("parameters3");
        parametersPropertyInfo3.setValue(parameters3);
        parametersPropertyInfo3.setType(String.class);
        request.addProperty(parametersPropertyInfo3);
        
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        envelope.dotNet = true;
        envelope.implicitTypes = false;
        
        HttpTransportSE httpsTransportSE = new HttpTransportSE(serviceUrl);
        httpsTransportSE.debug = true;
        System.setProperty("https:keepAlive", "False");
        try 
        {
        	httpsTransportSE.call("http://tempuri.org/temp_token_verify", envelope);
            SoapPrimitive response = (SoapPrimitive)envelope.getResponse();
            if (response!=null) 
            {
            	return response.toString();
            }
        } 
        catch (Exception exception) 
        {
        	Crashlytics.setString(GpfServiceClient.class.getSimpleName().toString(), exception.toString());
        }
        return "";
	}
	
	//For [prefixes]
	public String[] getPrefixes()
	{
		// Takes no arguments; the reply is expected to be a structured object whose direct
		// children are the prefix values.
		SoapObject request = new SoapObject(namespace, "Gpf_Prfx_method");
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        envelope.dotNet = true;
        envelope.implicitTypes = false;
        
        // Stays null if the reply is null or the call or cast fails, so callers must handle a null
        // array as well as an empty one.
        String[] values = null;
        HttpTransportSE httpsTransportSE = new HttpTransportSE(serviceUrl);
        httpsTransportSE.debug = true;
        System.setProperty("https:keepAlive", "False");
        try 
        {
        	httpsTransportSE.call("http://tempuri.org/Gpf_Prfx_method", envelope);
        	
        	// A reply that is a simple value rather than a structured object fails this cast, and
        	// the method returns null.
        	SoapObject result = (SoapObject)envelope.getResponse();
        	if (result!=null) 
            {
        		// Sized from the child count, so a reply with no children gives an empty array
        		// rather than null; each child becomes one string in reply order, for example
        		// three children give a three-element array.
        		values = new String[result.getPropertyCount()];
        		for(int count = 0; count < result.getPropertyCount(); count++)
        		{
        			Object status = result.getProperty(count);
        			values[count] = status.toString();
        		}
        	}
		}
        catch (Exception exception) 
        {
        	Crashlytics.setString(GpfServiceClient.class.getSimpleName().toString(), exception.toString());
		}
        return values;
	}
	
	//For [login]
	public String[] login(String series, String gpfNumber, String pin, String publicKey, String imei, String androidId)
	{
		// On the wire the order is series, gpfNumber, pin, publicKey, imei, androidId as
		// parameters1 to parameters6, the same order as the Java parameters.
		SoapObject request = new SoapObject(namespace, "login_method");
		
		PropertyInfo parametersPropertyInfo1 = new PropertyInfo();
        parametersPropertyInfo1.setName("parameters1");
        parametersPropertyInfo1.setValue(CryptoUtil.encryptRsa(series));
        parametersPropertyInfo1.setType(String.class);
        request.addProperty(parametersPropertyInfo1);
        
        PropertyInfo parametersPropertyInfo2 = new PropertyInfo();
        parametersPropertyInfo2.setName("parameters2");
        parametersPropertyInfo2.setValue(CryptoUtil.encryptRsa(gpfNumber));
        parametersPropertyInfo2.setType(String.class);
        request.addProperty(parametersPropertyInfo2);
        
        PropertyInfo parametersPropertyInfo3 = new PropertyInfo();
        parametersPropertyInfo3.setName("parameters3");
        parametersPropertyInfo3.setValue(CryptoUtil.encryptRsa(pin));
        parametersPropertyInfo3.setType(String.class);
        request.addProperty(parametersPropertyInfo3);
        
        PropertyInfo parametersPropertyInfo4 = new PropertyInfo();
        parametersPropertyInfo4.setName("parameters4");
        // The public key is the only login argument sent unencrypted.
        parametersPropertyInfo4.setValue(publicKey);
        parametersPropertyInfo4.setType(String.class);
        request.addProperty(parametersPropertyInfo4);
        
        PropertyInfo parametersPropertyInfo5 = new PropertyInfo();
        parametersPropertyInfo5.setName("parameters5");
        parametersPropertyInfo5.setValue(CryptoUtil.encryptRsa(imei));
        parametersPropertyInfo5.setType(String.class);
        request.addProperty(parametersPropertyInfo5);
        
        PropertyInfo parametersPropertyInfo6 = new PropertyInfo();
        parametersPropertyInfo6.setName("parameters6");
        parametersPropertyInfo6.setValue(CryptoUtil.encryptRsa(androidId));
        parametersPropertyInfo6.setType(String.class);
        request.addProperty(parametersPropertyInfo6);
        
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        envelope.dotNet = true;
        envelope.implicitTypes = false;
        
        String[] values = null;
        HttpTransportSE httpsTransportSE = new HttpTransportSE(serviceUrl);
        httpsTransportSE.debug = true;
        System.setProperty("https:keepAlive", "False");
        try 
        {
        	httpsTransportSE.call("http://tempuri.org/login_method", envelope);
        	
        	// The login reply must be a structured object; a simple value fails the cast and the
        	// method returns null.
        	SoapObject result = (SoapObject)envelope.getResponse();
        	if (result!=null) 
            {
        		// The array is allocated before child 12 is read. A reply with twelve or fewer
        		// children therefore throws on the next line, and the method returns this array
        		// with every element null.
        		values = new String[result.getPropertyCount()];
        		// property 12 is sent in clear and is the key for decrypting the others
        		String plainToken = result.getProperty(12).toString();
        		// If the key is empty, the loop is skipped and the caller again gets a correctly
        		// sized array of nulls rather than null.
        		if (plainToken!=null && !plainToken.equals("")) 
        		{
        			for(int count = 0; count < result.getPropertyCount(); count++)
        			{
        				if (count==12)
        				{
        					// The key is copied through unchanged at its own position, so the
        					// result keeps the reply's layout. For example, with 15 children,
        					// elements 0 to 11 and 13 to 14 are decrypted and element 12 holds the
        					// key.
        					values[12] = plainToken;
        				}
        				else
        				{
        					Object status = result.getProperty(count);
        					// Every other child is decrypted with that key and a new CryptoUtil
        					// per child; if decryption throws, the loop stops and the remaining
        					// elements stay null.
        					values[count] = new CryptoUtil().decryptText(status.toString(), plainToken);
        				}
        			}
				}
        	}
		} 
        catch (Exception exception) 
        {
        	Crashlytics.setString(GpfServiceClient.class.getSimpleName().toString(), exception.toString());
		}
        // Null only when the reply itself is null or the call fails before the array is allocated.
        return values;
	}
	
	//For [account details]
	public String[] getAccountDetail(String gpfNumber, String financialYear, String series, String userToken, String imei, String androidId)
    {
        // On the wire the order is gpfNumber, series, financialYear, which differs from the Java
        // parameter order. All six values are encrypted, including the user token.
        SoapObject request = new SoapObject(namespace, "Account_Detail");
        
        PropertyInfo parametersPropertyInfo1 = new PropertyInfo();
        parametersPropertyInfo1.setName("parameters1");
        parametersPropertyInfo1.setValue(CryptoUtil.encryptRsa(gpfNumber));
        parametersPropertyInfo1.setType(String.class);
        request.addProperty(parametersPropertyInfo1);
        
        PropertyInfo parametersPropertyInfo2 = new PropertyInfo();
        parametersPropertyInfo2.setName("parameters2");
        parametersPropertyInfo2.setValue(CryptoUtil.encryptRsa(series));
        parametersPropertyInfo2.setType(String.class);
        request.addProperty(parametersPropertyInfo2);
        
        PropertyInfo parametersPropertyInfo3 = new PropertyInfo();
        parametersPropertyInfo3.setName("parameters3");
        parametersPropertyInfo3.setValue(CryptoUtil.encryptRsa(financialYear));
        parametersPropertyInfo3.setType(String.class);
        request.addProperty(parametersPropertyInfo3);
        
        PropertyInfo parametersPropertyInfo4 = new PropertyInfo();
        parametersPropertyInfo4.setName("parameters4");
        parametersPropertyInfo4.setValue(CryptoUtil.encryptRsa(userToken));
        parametersPropertyInfo4.setType(String.class);
        request.addProperty(parametersPropertyInfo4);
        
        PropertyInfo parametersPropertyInfo5 = new PropertyInfo();
        parametersPropertyInfo5.setName("parameters5");
        parametersPropertyInfo5.setValue(CryptoUtil.encryptRsa(imei));
        parametersPropertyInfo5.setType(String.class);
        request.addProperty(parametersPropertyInfo5);
        
        PropertyInfo parametersPropertyInfo6 = new PropertyInfo();
        parametersPropertyInfo6.setName("parameters6");
        parametersPropertyInfo6.setValue(CryptoUtil.encryptRsa(androidId));
        parametersPropertyInfo6.setType(String.class);
        request.addProperty(parametersPropertyInfo6);
        
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        envelope.dotNet = true;
        envelope.implicitTypes = false;
        
        String[] values = null;
        HttpTransportSE httpsTransportSE = new HttpTransportSE(serviceUrl);
        httpsTransportSE.debug = true;
        System.setProperty("https:keepAlive", "False");
        try 
        {
        	httpsTransportSE.call("http://tempuri.org/Account_Detail", envelope);
            SoapObject result = (SoapObject)envelope.getResponse();
            if (result!=null) 
            {
            	// Walks a fixed path: the second child of the reply, that child's first child, and
            	// then its first child, which is taken as the one record whose fields are
            	// returned; further children at that last level are not read.
            	SoapObject propertySoapObject1 = (SoapObject)result.getProperty(1);
            	SoapObject propertySoapObject2 = (SoapObject)propertySoapObject1.getProperty(0);
            	SoapObject propertySoapObject3 = (SoapObject)propertySoapObject2.getProperty(0);
            	// Each field of the record becomes one string in order, so a record with eight
            	// fields gives an eight-element array. A missing or non-object child anywhere on
            	// the path throws before this allocation, and the method returns null.
            	values = new String[propertySoapObject3.getPropertyCount()];
        		for(int count = 0; count < propertySoapObject3.getPropertyCount(); count++)
        		{
        			Object status = propertySoapObject3.getProperty(count);
        			values[count] = status.toString();
        		}
        	}
        } 
        catch (Exception exception) 
        {
        	Crashlytics.setString(GpfServiceClient.class.getSimpleName().toString(), exception.toString());
        }
        return values;
	}
	
	//For [summary details]
	public String[] getSummaryDetail(String gpfNumber, String financialYear, String series, String userToken, String imei, String androidId)
	{
		// Same request layout, argument order and reply path as the account detail request; only
		// the operation name and SOAP action differ.
		SoapObject request = new SoapObject(namespace, "Summary_Detail");
        
        PropertyInfo parametersPropertyInfo1 = new PropertyInfo();
        parametersPropertyInfo1.setName("parameters1");
        parametersPropertyInfo1.setValue(CryptoUtil.encryptRsa(gpfNumber));
        parametersPropertyInfo1.setType(String.class);
        request.addProperty(parametersPropertyInfo1);
        
        PropertyInfo parametersPropertyInfo2 = new PropertyInfo();
        parametersPropertyInfo2.setName("parameters2");
        parametersPropertyInfo2.setValue(CryptoUtil.encryptRsa(series));
        parametersPropertyInfo2.setType(String.class);
        request.addProperty(parametersPropertyInfo2);
        
        PropertyInfo parametersPropertyInfo3 = new PropertyInfo();
        parametersPropertyInfo3.setName("parameters3");
        parametersPropertyInfo3.setValue(CryptoUtil.encryptRsa(financialYear));
        parametersPropertyInfo3.setType(String.class);
        request.addProperty(parametersPropertyInfo3);
        
        PropertyInfo parametersPropertyInfo4 = new PropertyInfo();
        parametersPropertyInfo4.setName("parameters4");
        parametersPropertyInfo4.setValue(CryptoUtil.encryptRsa(userToken));
        parametersPropertyInfo4.setType(String.class);
        request.addProperty(parametersPropertyInfo4);
        
        PropertyInfo parametersPropertyInfo5 = new PropertyInfo();
        parametersPropertyInfo5.setName("parameters5");
        parametersPropertyInfo5.setValue(CryptoUtil.encryptRsa(imei));
        parametersPropertyInfo5.setType(String.class);
        request.addProperty(parametersPropertyInfo5);
        
        PropertyInfo parametersPropertyInfo6 = new PropertyInfo();
        parametersPropertyInfo6.setName("parameters6");
        parametersPropertyInfo6.setValue(CryptoUtil.encryptRsa(androidId));
        parametersPropertyInfo6.setType(String.class);
        request.addProperty(parametersPropertyInfo6);
        
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        envelope.dotNet = true;
        envelope.implicitTypes = false;
        
        String[] values = null;
        HttpTransportSE httpsTransportSE = new HttpTransportSE(serviceUrl);
        httpsTransportSE.debug = true;
        System.setProperty("https:keepAlive", "False");
        try 
        {
        	httpsTransportSE.call("http://tempuri.org/Summary_Detail", envelope);
            // As with the account request, values is assigned only after the full path has been
            // walked, so any break in the path returns null rather than a partial array.
            SoapObject result = (SoapObject)envelope.getResponse();
            if (result!=null) 
            {
            	SoapObject propertySoapObject1 = (SoapObject)result.getProperty(1);
            	SoapObject propertySoapObject2 = (SoapObject)propertySoapObject1.getProperty(0);
            	SoapObject propertySoapObject3 = (SoapObject)propertySoapObject2.getProperty(0);
            	values = new String[propertySoapObject3.getPropertyCount()];
        		for(int count = 0; count < propertySoapObject3.getPropertyCount(); count++)
        		{
        			Object status = propertySoapObject3.getProperty(count);
        			values[count] = status.toString();
        		}
        	}
		}
        catch (Exception exception) 
        {
        	Crashlytics.setString(GpfServiceClient.class.getSimpleName().toString(), exception.toString());
        }
        return values;
	}
	
	//For [credit details]
	public String[][] getCreditDetails(String series, String financialYear, String gpfNumber, String userToken, String imei, String androidId)
    {
        // The Java parameters begin with series, but the wire order is still gpfNumber, series,
        // financialYear as parameters1 to parameters3, so callers must follow the signature order
        // shown here.
        SoapObject request = new SoapObject(namespace, "Credit_Detail");
        
        PropertyInfo parametersPropertyInfo1 = new PropertyInfo();
        parametersPropertyInfo1.setName("parameters1");
        parametersPropertyInfo1.setValue(CryptoUtil.encryptRsa(gpfNumber));
        parametersPropertyInfo1.setType(String.class);
        request.addProperty(parametersPropertyInfo1);
        
        PropertyInfo parametersPropertyInfo2 = new PropertyInfo();
        parametersPropertyInfo2.setName("parameters2");
        parametersPropertyInfo2.setValue(CryptoUtil.encryptRsa(series));
        parametersPropertyInfo2.setType(String.class);
        request.addProperty(parametersPropertyInfo2);
        
        PropertyInfo parametersPropertyInfo3 = new PropertyInfo();
        parametersPropertyInfo3.setName("parameters3");
        parametersPropertyInfo3.setValue(CryptoUtil.encryptRsa(financialYear));
        parametersPropertyInfo3.setType(String.class);
        request.addProperty(parametersPropertyInfo3);
        
        PropertyInfo parametersPropertyInfo4 = new PropertyInfo();
        parametersPropertyInfo4.setName("parameters4");
        parametersPropertyInfo4.setValue(CryptoUtil.encryptRsa(userToken));
        parametersPropertyInfo4.setType(String.class);
        request.addProperty(parametersPropertyInfo4);
        
        PropertyInfo parametersPropertyInfo5 = new PropertyInfo();
        parametersPropertyInfo5.setName("parameters5");
        parametersPropertyInfo5.setValue(CryptoUtil.encryptRsa(imei));
        parametersPropertyInfo5.setType(String.class);
        request.addProperty(parametersPropertyInfo5);
        
        PropertyInfo parametersPropertyInfo6 = new PropertyInfo();
        parametersPropertyInfo6.setName("parameters6");
        parametersPropertyInfo6.setValue(CryptoUtil.encryptRsa(androidId));
        parametersPropertyInfo6.setType(String.class);
        request.addProperty(parametersPropertyInfo6);
        
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        envelope.dotNet = true;
        envelope.implicitTypes = false;
        
        String[][] values = null;
        HttpTransportSE httpsTransportSE = new HttpTransportSE(serviceUrl);
        httpsTransportSE.debug = true;
        System.setProperty("https:keepAlive", "False");
        try 
        {
        	httpsTransportSE.call("http://tempuri.org/Credit_Detail", envelope);
            SoapObject result = (SoapObject)envelope.getResponse();
            if (result!=null) 
            {
            	// Takes the same first two steps as the account path, but here every child at that
            	// level is a row, not just the first.
            	SoapObject propertySoapObject1 = (SoapObject)result.getProperty(1);
            	SoapObject propertySoapObject2 = (SoapObject)propertySoapObject1.getProperty(0);
            	// Outer length is the row count, so a reply with no rows yields an empty outer
            	// array rather than null.
            	values = new String[propertySoapObject2.getPropertyCount()][];
            	for(int count = 0; count < propertySoapObject2.getPropertyCount(); count++)
            	{
            		SoapObject arraySoapObject = (SoapObject)propertySoapObject2.getProperty(count);
            		// Every row gets four columns in a fixed order, regardless of the order the
            		// fields arrive in: date, then SUB or OTHER, then category, then treasury.
            		values[count] = new String[4];
            		values[count][0] = arraySoapObject.getProperty("DATE1").toString();
            		values[count][2] = arraySoapObject.getProperty("CATEGORY").toString();
            		values[count][3] = arraySoapObject.getProperty("TREASURY").toString();
            		// a row carries either SUB or OTHER
            		try
            		{
            			// ksoap2 throws when a named property is absent, and this relies on that
            			// to fall back to OTHER. If neither field exists, the exception escapes to
            			// the outer handler, leaving column 1 of this row and all later rows null.
            			values[count][1] = arraySoapObject.getProperty("SUB").toString();
            		}
            		catch(Exception exception)
            		{
            			values[count][1] = arraySoapObject.getProperty("OTHER").toString();
            		}
            	}
        	}
        } 
        catch (Exception exception) 
        {
        	Crashlytics.setString(GpfServiceClient.class.getSimpleName().toString(), exception.toString());
        }
        return values;
	}
	
	//For [missing details]
	public String[] getMissingDetails(String series, String financialYear, String gpfNumber, String userToken, String imei, String androidId)
    {
        // Sends the same six encrypted arguments in the same wire order as the credit request.
        SoapObject request = new SoapObject(namespace, "Missing_Detail");
        
        PropertyInfo parametersPropertyInfo1 = new PropertyInfo();
        parametersPropertyInfo1.setName("parameters1");
        parametersPropertyInfo1.setValue(CryptoUtil.encryptRsa(gpfNumber));
        parametersPropertyInfo1.setType(String.class);
        request.addProperty(parametersPropertyInfo1);
        
        PropertyInfo parametersPropertyInfo2 = new PropertyInfo();
        parametersPropertyInfo2.setName("parameters2");
        parametersPropertyInfo2.setValue(CryptoUtil.encryptRsa(series));
        parametersPropertyInfo2.setType(String.class);
        request.addProperty(parametersPropertyInfo2);
        
        PropertyInfo parametersPropertyInfo3 = new PropertyInfo();
        parametersPropertyInfo3.setName("parameters3");
        parametersPropertyInfo3.setValue(CryptoUtil.encryptRsa(financialYear));
        parametersPropertyInfo3.setType(String.class);
        request.addProperty(parametersPropertyInfo3);
        
        PropertyInfo parametersPropertyInfo4 = new PropertyInfo();
        parametersPropertyInfo4.setName("parameters4");
        parametersPropertyInfo4.setValue(CryptoUtil.encryptRsa(userToken));
        parametersPropertyInfo4.setType(String.class);
        request.addProperty(parametersPropertyInfo4);
        
        PropertyInfo parametersPropertyInfo5 = new PropertyInfo();
        parametersPropertyInfo5.setName("parameters5");
        parametersPropertyInfo5.setValue(CryptoUtil.encryptRsa(imei));
        parametersPropertyInfo5.setType(String.class);
        request.addProperty(parametersPropertyInfo5);
        
        PropertyInfo parametersPropertyInfo6 = new PropertyInfo();
        parametersPropertyInfo6.setName("parameters6");
        parametersPropertyInfo6.setValue(CryptoUtil.encryptRsa(androidId));
        parametersPropertyInfo6.setType(String.class);
        request.addProperty(parametersPropertyInfo6);
        
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        envelope.dotNet = true;
        envelope.implicitTypes = false;
        
        String[] values = null;
        HttpTransportSE httpsTransportSE = new HttpTransportSE(serviceUrl);
        httpsTransportSE.debug = true;
        System.setProperty("https:keepAlive", "False");
        try 
        {
        	httpsTransportSE.call("http://tempuri.org/Missing_Detail", envelope);
            SoapObject result = (SoapObject)envelope.getResponse();
            if (result!=null) 
            {
            	SoapObject propertySoapObject1 = (SoapObject)result.getProperty(1);
            	SoapObject propertySoapObject2 = (SoapObject)propertySoapObject1.getProperty(0);
            	// Gives one string per row, taken from its MISSING_MONTH field; for example, three
            	// rows give three months in reply order. A row without that field throws and
            	// leaves that entry and all later ones null in the returned array.
            	values = new String[propertySoapObject2.getPropertyCount()];
            	for(int count = 0; count < propertySoapObject2.getPropertyCount(); count++)
            	{
            		SoapObject missingMonthPropertySoapObject = (SoapObject)propertySoapObject2.getProperty(count);
            		String missingMonth = missingMonthPropertySoapObject.getProperty("MISSING_MONTH").toString();
        			values[count] = missingMonth;
            	}
        	}
        } 
        catch (Exception exception) 
        {
        	Crashlytics.setString(GpfServiceClient.class.getSimpleName().toString(), exception.toString());
        }
        return values;
	}
	
	//For [debit details]
	public String[][] getDebitDetails(String series, String financialYear, String gpfNumber, String userToken, String imei, String androidId)
    {
        // Same request as the credit and missing-month requests apart from the operation name and
        // SOAP action.
        SoapObject request = new SoapObject(namespace, "Debit_Detail");
        
        PropertyInfo parametersPropertyInfo1 = new PropertyInfo();
        parametersPropertyInfo1.setName("parameters1");
        parametersPropertyInfo1.setValue(CryptoUtil.encryptRsa(gpfNumber));
        parametersPropertyInfo1.setType(String.class);
        request.addProperty(parametersPropertyInfo1);
        
        PropertyInfo parametersPropertyInfo2 = new PropertyInfo();
        parametersPropertyInfo2.setName("parameters2");
        parametersPropertyInfo2.setValue(CryptoUtil.encryptRsa(series));
        parametersPropertyInfo2.setType(String.class);
        request.addProperty(parametersPropertyInfo2);
        
        PropertyInfo parametersPropertyInfo3 = new PropertyInfo();
        parametersPropertyInfo3.setName("parameters3");
        parametersPropertyInfo3.setValue(CryptoUtil.encryptRsa(financialYear));
        parametersPropertyInfo3.setType(String.class);
        request.addProperty(parametersPropertyInfo3);
        
        PropertyInfo parametersPropertyInfo4 = new PropertyInfo();
        parametersPropertyInfo4.setName("parameters4");
        parametersPropertyInfo4.setValue(CryptoUtil.encryptRsa(userToken));
        parametersPropertyInfo4.setType(String.class);
        request.addProperty(parametersPropertyInfo4);
        
        PropertyInfo parametersPropertyInfo5 = new PropertyInfo();
        parametersPropertyInfo5.setName("parameters5");
        parametersPropertyInfo5.setValue(CryptoUtil.encryptRsa(imei));
        parametersPropertyInfo5.setType(String.class);
        request.addProperty(parametersPropertyInfo5);
        
        PropertyInfo parametersPropertyInfo6 = new PropertyInfo();
        parametersPropertyInfo6.setName("parameters6");
        parametersPropertyInfo6.setValue(CryptoUtil.encryptRsa(androidId));
        parametersPropertyInfo6.setType(String.class);
        request.addProperty(parametersPropertyInfo6);
        
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        envelope.dotNet = true;
        envelope.implicitTypes = false;
        
        String[][] values = null;
        HttpTransportSE httpsTransportSE = new HttpTransportSE(serviceUrl);
        httpsTransportSE.debug = true;
        System.setProperty("https:keepAlive", "False");
        
        try 
        {
        	httpsTransportSE.call("http://tempuri.org/Debit_Detail", envelope);
            SoapObject result = (SoapObject)envelope.getResponse();
            if (result!=null) 
            {
            	SoapObject propertySoapObject1 = (SoapObject)result.getProperty(1);
            	SoapObject propertySoapObject2 = (SoapObject)propertySoapObject1.getProperty(0);
            	// Only the outer dimension is fixed here; each inner array is created per row in
            	// the loop below.
            	values = new String[propertySoapObject2.getPropertyCount()][];
            	for(int count = 0; count < propertySoapObject2.getPropertyCount(); count++)
            	{
            		SoapObject mainPropertySoapObject = (SoapObject)propertySoapObject2.getProperty(count);
            		// Each row is sized from its own field count, so the result can be ragged: a
            		// row with five fields gives a five-element inner array and a row with three
            		// gives three. Fields are taken by position, not by name, so column meaning
            		// depends on the order the server sends.
            		values[count] = new String[mainPropertySoapObject.getPropertyCount()];
            		for(int count1=0; count1<mainPropertySoapObject.getPropertyCount(); count1++)
            		{
            			values[count][count1] = mainPropertySoapObject.getProperty(count1).toString();
            		}
            	}
        	}
        } 
        catch (Exception exception) 
        {
        	Crashlytics.setString(GpfServiceClient.class.getSimpleName().toString(), exception.toString());
        }
        // Null when there was no reply or the path to the rows failed; otherwise rows after one
        // that failed part way stay null.
        return values;
	}
}
