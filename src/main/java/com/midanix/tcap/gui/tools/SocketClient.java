/*
 * Builds a pipe-delimited license request from the user, the hardware address of the interface
 * bound to the local host address, the locale and enc, sends it to a license server and reads the
 * reply as a dd/MM/yyyy date that can clear the static MAR flag. Transport is layered: runSocket80
 * first POSTs over HTTP through a system-detected proxy cached in the static myProxy. If that
 * gives nothing, OFFLINE or an HTTP error status, it retries with a request opened without that
 * proxy, and if still nothing it falls back to a raw TCP exchange in runSocket on port 24073.
 * downloadFileVersion saves a server file under tmp/. main writes the command-line ip and port
 * into the static defaults shared by every instance, requests a license, then forwards console
 * lines forever.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.aspect.AplLogger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

public class SocketClient {
	

	
	/**
	 * Reply codes matched against server answers; OFFLINE is also produced locally whenever a
	 * connection attempt fails, and BAD makes getLicense end the process.
	 */
	protected final static String OFFLINE       = "OLC";
	protected final static String ERROR         = "WRONG";
	protected final static String VERSIONADO    = "VER";
	protected final static String PENDING       = "PDTE";
	protected final static String EXCEDE        = "EXC";
	protected final static String EVALUACION    = "EVAL";
	protected final static String BAD           = "BAD";
	protected final static String NOTHING       = "";
	
	protected enum TipoLicencia {
	    OFFLINE("OLC"), 
	    ERROR("WRONG"), 
	    VERSIONADO("VER"),
	    PENDING("PDTE"),
	    EXCEDE("EXC"),
	    EVALUACION("EVAL"),
	    BAD("BAD");
	     
	    private final String licencia;       

	    private TipoLicencia(final String value) {
	        licencia = value;
	    }

	    /**
	     * Returns the first constant, in declaration order, whose code is a prefix of chain, so
	     * "EVAL-30" gives EVALUACION and anything unmatched, including an empty string, gives BAD;
	     * chain must not be null.
	     */
	    public final static TipoLicencia getTipo(final String chain) {
	    	for(final TipoLicencia l: values()) {
	    		if (chain.startsWith(l.licencia)) {
	    			return l;
	    		}
	    	}
	    	return BAD;
	    }
	}; 
	
	
	/**
	 * Shared by all instances; getLicense sets it to false when the returned date has passed, and
	 * nothing shown sets it back to true.
	 */
	public static boolean MAR = true;
    
	private final static boolean DEBUG = false;
    
    // The host you wish to connect to.
    public static String DEFAULT_SERVER  = "www.licencias.example";

    // The port you wish to attach to. Ex: HTTP = 80
    public static int DEFAULT_PORT  = 80;

    /**
     * Filled lazily by runSocket80; it stays null when no HTTP proxy is detected, so detection
     * runs again on each call in that case.
     */
    public static Proxy myProxy = null;
    
    private String  user;
    private String  pw  = null;
    private String  mac = null;
    private String  locale = "es_ES";
    /**
     * Appended verbatim as the sixth request field; the empty default yields two adjacent
     * separators.
     */
    private String  enc = "";
    
    private boolean ssl;
    
    private String  encoding; 

    {
    	// Instance initializer: takes the display name of the platform default charset.
    	encoding = Charset.defaultCharset().displayName();
    }
    
    /**
     * Walks interfaces in enumeration order and returns the hardware address of the first one that
     * is up, has a site-local address and reports a non-empty address; otherwise it uses the
     * interface bound to the local host address.
     */
    protected byte[] getInterfaces() throws UnknownHostException, SocketException {
		Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
		for (NetworkInterface netInt : Collections.list(nets)) {
			if (netInt.isUp() && getMyInetAddresses(netInt)) {
				byte[] mac = netInt.getHardwareAddress();
		    	if (mac != null && mac.length != 0) {
		    		return mac;
		    	}
			}
		}
		
		return NetworkInterface.getByInetAddress(InetAddress.getLocalHost()).getHardwareAddress();
    }

	
	/**
	 * Site-local means the private ranges such as 10/8, 172.16/12 and 192.168/16 for IPv4; an
	 * interface with no addresses yields false.
	 */
	private boolean getMyInetAddresses(NetworkInterface netInt) throws UnknownHostException, SocketException {
		
		boolean compatible = false;

	  	Enumeration<InetAddress> inetAdds = netInt.getInetAddresses();
		// true as soon as the interface has a site-local address

		for (InetAddress inetAdd : Collections.list(inetAdds)) {
		    if(inetAdd.isSiteLocalAddress()) {
		    	compatible = true;
		    	return compatible;
		    }

		}
		return compatible;
    }

    
    
    /**
     * Request layout is START|LIC|user|mac|locale|enc|END; with user "u@x", hardware bytes 00 1A
     * 2B 3C 4D 5E, locale es_ES and empty enc it becomes
     * "START|LIC|u@x|00-1A-2B-3C-4D-5E|es_ES||END". A null user drops that field and its
     * separator, and no interface for the address leaves the mac field empty.
     */
    public String getLicense() {

		String request = "START|LIC|";
		
		// usuario
		if (getUser() != null) {
			request += getUser()+"|";
		}

    	InetAddress address = null;
    	try {
    		address = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			// Ends the process with status 1 when the local host name cannot be resolved.
			System.exit(1);
		}

    	try {
    		NetworkInterface ni = NetworkInterface.getByInetAddress(address);
	    	if(ni!=null){
	    		//get mac address
	    		java.util.Formatter formatter = null;
	    		byte[] mac = ni.getHardwareAddress();
	    		if(mac != null) {
	    		    formatter = new java.util.Formatter();
	    		    for(int i=0;i<mac.length;i++) {
	    			// %02X prints each byte as two uppercase hex digits, treating negative bytes
	    			// as unsigned, so -81 becomes AF; the dash goes between bytes only.
	    			formatter.format("%02X%s",mac[i],(i<mac.length-1)?"-":"");
	    		    }
	    		}
	    		// If the interface reports no hardware address the formatter is still null and
	    		// string concatenation appends the text "null".
	    		request += formatter;
	    	}
		} catch (SocketException e) {
			System.exit(1);
		}

    	request += "|"+getLocale()+"|";

    	request += getEnc()+"|";
    	
		request += "END";
		
		String retorno = runSocket80(request, DEFAULT_SERVER, DEFAULT_PORT);
		try {
			new String(new String(retorno.toCharArray()).getBytes(), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			
		}
		
		// For any reply other than BAD, the reply is parsed as a date. If parsing fails, for
		// example on OFFLINE, luego keeps its creation time, which is not earlier than now, so MAR
		// is left unchanged.
		if (BAD.equals(retorno)) {
			System.exit(1);
		} else {
			Date now = new Date(new Date().getTime());
			Date luego = new Date();
			SimpleDateFormat formatLuego = new SimpleDateFormat("dd/MM/yyyy");
			try {
				luego = formatLuego.parse(retorno);
			} catch (ParseException e) {
			}
			// The parsed date is midnight at the start of that day, so the flag is cleared once
			// the current time passes that midnight.
			if (now.getTime() > luego.getTime()) {
				MAR = false;
			}
		}
    	
    	return retorno;
    }
    
    
    /**
     * Turns on java.net.useSystemProxies, asks the default ProxySelector which proxies apply to a
     * fixed https URI and prints each. HTTP entries also set http.proxyHost and http.proxyPort and
     * become the returned Proxy, with the last one winning. SOCKS entries only set the global
     * socks properties, which affect later connections in the whole JVM. Any exception is printed
     * and whatever was found so far is returned.
     */
    private Proxy setProxy() {
    	Proxy proxyReturn = null;
		try
		{
			System.setProperty("java.net.useSystemProxies", "true");
			List<Proxy> proxies = ProxySelector.getDefault().select(new URI("https://www.google.es/"));

	        for (Proxy proxy : proxies) 
			{
			    System.out.println("proxy type : " + proxy.type());
			    InetSocketAddress addr = (InetSocketAddress) proxy.address();

			    if(addr == null) 
			    {
			        System.out.println("No Proxy");
			    } 
			    else 
			    {
			        System.out.println("proxy hostname : " + addr.getHostName());
			        System.out.println("proxy port : " + addr.getPort());

			        if ("HTTP".equalsIgnoreCase(proxy.type().toString())) {
			            System.getProperties().put("http.proxyHost", addr.getHostName());
			            System.getProperties().put("http.proxyPort", addr.getPort());
			            proxyReturn = new Proxy (Proxy.Type.HTTP, new InetSocketAddress(addr.getHostName(), addr.getPort()));
			        } else if ("Socks".equalsIgnoreCase(proxy.type().toString()) ) {
			            System.getProperties().put("socksProxyHost", addr.getHostName());
			            System.getProperties().put("socksProxyPort", addr.getPort());

			        }
			    }
			}

		    
	    } catch (Exception e)
	    {
	        e.printStackTrace();
	    }
		
		System.clearProperty("java.net.useSystemProxies");
		
		return proxyReturn;
		
    }
    
    /**
     * Opens a plain or, when ssl is set, TLS socket and writes the request plus CRLF in the
     * writer's default charset. It then reads until the server closes the stream and returns the
     * UTF-8 decoded, trimmed reply.
     */
    public String runSocket(String request, String server, int port) {
    	Socket               socket = null;
        SocketFactory factory = null;
        
        if (isSsl()) {
        	factory = SSLSocketFactory.getDefault();
        } else {
        	factory = SocketFactory.getDefault();
        }

        InputStream         is = null;
        OutputStreamWriter  out = null;
        String retorno = null;
        try {
                
            socket = factory.createSocket(server, port);
            socket.setTcpNoDelay(true);
            out = new OutputStreamWriter(socket.getOutputStream());
            
            // Where the request is sent..
            out.write(request+"\r\n");

            out.flush();
            
            is = socket.getInputStream();
            
            // readAllBytes returns only when the peer closes the connection; no read timeout is
            // set on the socket.
            retorno = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            retorno = retorno.trim();

            out.close();
            is.close();
            
        } catch (ConnectException con) {
            // ConnectException is a subclass of IOException and is caught first; both map to
            // OFFLINE, and only the second prints a stack trace.
            retorno = OFFLINE;
        } catch (IOException ex) {
        	retorno = OFFLINE;
            ex.printStackTrace();
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return retorno;
    }
    
    /**
     * Returns the last body line of a successful response, OFFLINE or null from failed HTTP
     * attempts only after the socket fallback has been tried, or that fallback's reply.
     */
    public String runSocket80(String request, String server, int port) {
        if (myProxy == null) {
        	myProxy = setProxy();
        }
        
        Proxy proxy = myProxy;
        
        String retorno = null;
        
		HttpURLConnection conn = null;
		boolean isError = false;
		InputStream is = null;
		
        try {
            // The request travels both in the str query parameter, encoded as ISO-8859-1, so
            // "START|LIC|" becomes "START%7CLIC%7C", and as a UTF-8 POST body.
            URL obj = new URL("http://" + server + "/license/v1/get24073?str=" + URLEncoder.encode(request, "ISO-8859-1"));

            byte[] postData = request.getBytes(StandardCharsets.UTF_8);
            int    postDataLength = postData.length;
            
            if (proxy == null) {
            	conn = (HttpURLConnection) obj.openConnection();
            } else {
            	conn   = (HttpURLConnection) obj.openConnection(proxy);
            }
            conn.setDoOutput(true);
            // Redirects are not followed, so a 3xx status counts as success below 400 and its body
            // is read as the answer.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            conn.setUseCaches(false);
            try(DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
               wr.write(postData);
            }
            conn.connect();
            
            // Below 400 the body is the answer. Otherwise each line of the error body is logged,
            // isError is set and retorno stays null, which triggers the retry below.
            if (conn.getResponseCode() < 400) {
            	is = conn.getInputStream();
            } else {
            	AplLogger.LOG.error("VALIDATION ERROR CODE="+conn.getResponseCode()+" "+conn.getResponseMessage());
	            is = conn.getErrorStream();
	            isError = true;
            }
            
            
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(is));
            String inputLine;
            
            while ((inputLine = in.readLine()) != null) {
                if (isError) {
                	AplLogger.LOG.error(inputLine);
                } else {
                	// Each line overwrites the previous one, so only the last line is kept and an
                	// empty body leaves retorno null.
                	retorno = inputLine;
                }
            }
            
            in.close();
            is.close();
            
        } 
        catch (IOException ex) {
            // Any I/O failure, including an unreachable host, maps to OFFLINE so the retry and
            // socket fallbacks can take over.
            retorno = OFFLINE;
            AplLogger.LOG.error("Imposible conectar mediante Proxy con puerto 80 del servidor");
            ex.printStackTrace();
        } 
        
        // Si tenemos proxy y el retorno ha sido OFFLINE o el retorno es NULL, o error, quiere decir que no se ha podido obtener autorizacion via proxy
        // nos desconectamos
        // procedemos a obtener autorizacion sin proxy:
        if (((proxy != null && (retorno == null || OFFLINE.equals(retorno))) ||
        		isError )) {
        	
	        // Runs when a proxied attempt gave null or OFFLINE, or when any first attempt got an
	        // error status. The retry opens the URL without the Proxy object and sends no body,
	        // using the connection's default method.
	        try {
	        	URL obj = new URL("http://" + server + "/license/v1/get24073?str=" + URLEncoder.encode(request, "ISO-8859-1"));
	        	// The earlier connection is disconnected here only if it had a success status; in
	        	// every case it is dropped when conn is reassigned.
	        	if (conn != null && conn.getResponseCode() < 400) {
	        		conn.disconnect();
	        	}
	            conn   = (HttpURLConnection) obj.openConnection();
	            conn.connect();
	            isError = false;
	            if (conn.getResponseCode() < 400) {
	            	is = conn.getInputStream();
	            } else {
	            	AplLogger.LOG.error("VALIDATION ERROR CODE="+conn.getResponseCode()+" "+conn.getResponseMessage());
		            is = conn.getErrorStream();
		            isError = true;
	            }
	        	BufferedReader in = new BufferedReader(
	        		new InputStreamReader(is));
	            String inputLine;

		        while ((inputLine = in.readLine()) != null) {
	                if (isError) {
	                	AplLogger.LOG.error(inputLine);
	                } else {
		            	retorno = inputLine;
	                }
		        }
	            in.close();
	            is.close();
            
	        } 
	        catch (IOException ex) {
	            retorno = OFFLINE;
	            AplLogger.LOG.error("Imposible conectar directamente con puerto 80 del servidor");
	            ex.printStackTrace();
	        } 
        }
        
        // Releases whichever connection was used last.
        if (conn != null) {
        	conn.disconnect();
        }
        
        // Last resort: the same request over a raw socket to the same server on fixed port 24073.
        if (retorno == null || OFFLINE.equals(retorno)) {
        	//try running socket 24073
        	retorno = runSocket(request, server, 24073);
        } 
        return retorno;
    }
    
    
    
    
    
    public String downloadFileVersion(String fileName, String server, int port) throws FileNotFoundException, IOException  {
    	String retorno = null;
    	
        // Proxy detection is run afresh here rather than taken from myProxy.
        Proxy proxy = setProxy();
    	
        try {
            URL obj = new URL("http://" + server + "/downloads/" + fileName);
            URLConnection connection;
            
            if (proxy == null) {
            	connection = obj.openConnection();
            } else {
            	connection   = obj.openConnection(proxy);
			}
            
            ByteArrayOutputStream miFile = read (connection.getInputStream());
            File file = new File ("tmp/"+fileName);
            OutputStream outputStream = new FileOutputStream (file);
            miFile.writeTo(outputStream);
            outputStream.flush();
            outputStream.close();
            miFile.flush();
            miFile.close();
            
        } catch (FileNotFoundException ex) {
        	ex.printStackTrace();
        	throw new FileNotFoundException(ex.getLocalizedMessage());
        } catch (IOException ex) {
        	ex.printStackTrace();
        	throw new IOException(ex.getLocalizedMessage());
        }
        
        return retorno;
    }
    
    
    /**
     * Copies the stream in chunks of up to 1024 bytes until read returns -1; the stream is left
     * open for the caller.
     */
    private ByteArrayOutputStream read (InputStream istream) throws IOException {
        // temporal buffer to store all information from the input stream
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // temporal buffer to store in each cycle
        byte[] buffer = new byte[1024]; 
        int nbytes;
        //read bytes
        while ((nbytes=istream.read(buffer))!=-1) {
              //write the bytes to baos
              baos.write(buffer,0,nbytes);
        }
        return baos;
    }
    
	
	/**
	 * -help prints usage and exits with status 0, and -ip replaces DEFAULT_SERVER. A -port value
	 * must lie in 1..65535, with non-numeric text mapped to 0, otherwise the process exits with
	 * status 1. A parse failure is printed and the defaults are kept.
	 */
	public static void main(String[] args) {
		
				
		try {
			Options opt = new Options();
			
			opt.addOption("help", false, "Muestra la Ayuda");
			opt.addOption("ip", true, "La ip a donde conectar");		
			opt.addOption("port", true, "El puerto de la ip");	

			DefaultParser parser = new DefaultParser();
			
			CommandLine cl = parser.parse(opt, args);

			if (cl.hasOption("help")) {
				HelpFormatter help = new HelpFormatter();
				
				help.printHelp("SocketClient", opt);
				System.exit(0);
			}
			
			if (cl.hasOption("ip")) {
				DEFAULT_SERVER = cl.getOptionValue("ip");
			}
			
			if (cl.hasOption("port")) {
				int parsed = 0;
				try {
					parsed = Integer.parseInt(cl.getOptionValue("port"));
				} catch (NumberFormatException nfe) {
					parsed = 0;
				}
				if (parsed > 0 && parsed < 65536) {
					DEFAULT_PORT = parsed;
				} else {
					System.err.println("El puerto debe de estar entre 1 y 65535");
					System.exit(1);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		// The license request runs before the console check, so it happens even when no console is
		// attached.
		SocketClient sc = new SocketClient();
		sc.setUser("usuario@cliente.example");
		sc.setLocale("es_ES");
		sc.getLicense();
		
		Console console = System.console();
	    if (console == null) {
	        System.err.println("No hay consola.");
            System.exit(1);
	    }

	    while (true) {
	    	// Each typed line is sent as a raw request and the reply is discarded; the loop ends
	    	// only when the process does.
	    	sc.runSocket80(console.readLine("%nDigita tu Consulta: "), DEFAULT_SERVER, DEFAULT_PORT);
	    }
    }
	
	
	/**
	 * Wraps System.in in a new reader on every call and returns "" if reading throws.
	 */
	public static String readLine() {
		String line="";
        
        try{
            InputStreamReader converter = new InputStreamReader(System.in);
            BufferedReader in = new BufferedReader(converter);
            line = in.readLine();
        }
        catch(Exception e) {
            System.out.println("Error! Exception: " + e);
        } 
        return line;
    }
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPw() {
		return pw;
	}

	public void setPw(String pw) {
		this.pw = pw;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getEnc() {
		return enc;
	}

	public void setEnc(String enc) {
		this.enc = enc;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	/**
	 * Only runSocket consults this flag; the HTTP attempts in runSocket80 always use http URLs.
	 */
	public final boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}
}
