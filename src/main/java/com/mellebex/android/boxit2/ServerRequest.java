package com.mellebex.android.boxit2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

// Class that communicates with the server
public final class ServerRequest
{
        public ServerRequest()
        {
                listener = null;
                params = new Hashtable();
                results = new Vector();
                keyBuffer = new StringBuffer();
                valueBuffer = new StringBuffer();
                
                httpClient = new DefaultHttpClient();

                // initialize url
                httpPost = new HttpPost( "http://api.example/GServ/serv" );
        }

        // Routine to extract records of key=value pairs from response given by the server
        private Vector parseResponse(BufferedReader sr) throws IOException{
            int ch = 0, ch2 = 0, length = 0;
            int m_state = 0;

            // Clear vector before usage
            results.removeAllElements();

            keyBuffer.delete(0, keyBuffer.length());

            int elementLengthIndex = 0; // length of length element index
            int charIndex = 0; // index of char in line or entry

            // loop through server response characters
            while((ch = sr.read()) != -1) {
                        ch2 = ch;
                        ch = (char) ch;
                    // decide which buffer to use
                    switch(m_state) {

                        // ID index
                        case 0:
                            if(ch == '=') {
                                m_state = 1;
                                elementLengthIndex = 0;
                                length = 0;

                                // initialize buffer
                                valueBuffer.delete(0, valueBuffer.length());

                                continue;
                            }

                            // append char to the id buffer
                            keyBuffer.append((char) ch);                                                        

                            break;

                            // length index
                        case 1:
                        	
                            // calculate entry length                            
                            length <<= 8;
                            length |= ch2;
                            ++elementLengthIndex;

                            // done reading length bytes?
                            if(elementLengthIndex == 4) {
                                m_state = 2;
                                charIndex = 0;
                            }

                            // an empty value has no characters to wait for: it ends with its length
                            if(elementLengthIndex < 4 || length > 0)
                                break;

                            // value index
                        case 2:

                            // append char to the message/value buffer
                            if( charIndex < length )
                            {
                                valueBuffer.append((char) ch);
                            }

                            charIndex++;

                            // all done with this entry
                            if( charIndex >= length )
                            {
                                // add key/value pair
                                results.addElement(new
                                        StringPair(keyBuffer.toString(), valueBuffer.toString()));

                                // reset id buffer
                                keyBuffer.delete(0, keyBuffer.length());

                                m_state = 0;
                            }

                    } // switch

            } // while more data
                    
            return results;
        }
        
        public final void setListener( MessageListener l )
        {
            listener = l;
        }
        
        public final void putParam(String id, byte v)
        {
                // store the parameter for the next request
           if( params != null )
           {
                params.put(id, new Byte(v).toString() );
           }
        }

        public final void putParam(String id, int v)        {
                // store the parameter for the next request
           if( params != null )
           {
                params.put(id, Integer.toString(v));
           }
        }

        public final void putParam(String id, String v){
                
            if( params != null )
                params.put(id, v);
        }

        public final boolean send(byte serviceId)
        {                  
            boolean result = true;
            
            try{
            
                    pairs = new ArrayList(2);
    
                    if(listener != null)
                        listener.onCommand(serviceId);

                    Enumeration e = params.keys();

                    // add keys to buffers
                    while(e.hasMoreElements())
                    {
                        // reset key buffer
                        keyBuffer.delete(0, keyBuffer.length());
                        keyBuffer.append( (String) e.nextElement() );

                        // reset value buffer
                        valueBuffer.delete(0, valueBuffer.length());
                        valueBuffer.append((String)params.get(keyBuffer.toString()));

                        if( pairs != null )
                        {
                            // add this key/value to the object queue
                            pairs.add( new BasicNameValuePair(keyBuffer.toString(), valueBuffer.toString()) );
                        }
                    }

                    // reset the remaining parameters
                    if(this.params != null)                 
                        this.params.clear();


                    httpPost.setEntity(new UrlEncodedFormEntity(pairs));

                    // Send http and parse response
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    int status_code = httpResponse.getStatusLine().getStatusCode();

                    // code 200 means HTTP connection is OK
                    if(status_code != 200) {
                            throw new Exception( "Connection failed. HTTP response code: " + status_code );
                    }

                    // read and get status line                        
                    BufferedReader responseBuffer = new BufferedReader( new InputStreamReader(httpResponse.getEntity().getContent()) );

                    char ch[] = new char[3];

                    responseBuffer.read(ch, 0, 3);

                    int code = Integer.parseInt(new String(ch));

                    // code should be equal to 200
                    if(code != 200) {
                            throw new Exception( "Connection failed. GServ responds code: " + code );
                    }

                    if(listener != null)
                        listener.onMessage(serviceId, parseResponse( responseBuffer ) );

                    responseBuffer.close();
            }
            catch(Exception e){
                            e.printStackTrace();
                            result = false;
            }
            
            return result;
        }
        
    private HttpClient httpClient;       
    private HttpPost httpPost;
    private List pairs;
    
    private StringBuffer keyBuffer;
    private StringBuffer valueBuffer;
    private Hashtable params;
    private Vector results;    
    private MessageListener listener;
}
