package app.gateway;

import app.gateway.GatewayErrors.GatewayException;

import java.net.InetAddress;
import java.net.Socket;

/**
 * Opens the two streams, runs the key exchange and starts one relay pair. Mode 4 uses RelayThread
 * and any other mode uses PumpThread.
 */
public class GatewaySession extends SocketSetup {

	private SecureChannel channel;	
	private PumpThread browserServer;
	private PumpThread serverBrowser;	
	
	private ListenerThread listener;
	
	private boolean connected = true;
	private RelayThread ftpBrowserServer;
	private RelayThread ftpServerBrowser;
		
	public GatewaySession(Socket client, InetAddress host, int port, 
				KeyExchangeEngine kex, String proxyUserName,String proxyPassword,boolean side,
				String logoutMessage, int pollSeconds,int tokenIndex,
				ListenerThread listener)throws GatewayException{
		
		this.listener = listener;
				
		try{
			// Must run first: the exchange below needs controlStream or dataStream, and the catch
			// block closes whichever of them exists.
			connect(client, host, port, kex, proxyUserName, proxyPassword);
			// pollSeconds 0 or below skips the token check. Otherwise a token the cache
			// reports absent stops the session before any key exchange.
			if((pollSeconds > 0)&&(MediaGuard.isTokenAbsentCached(pollSeconds,tokenIndex))){
				kex.wipe();
				throw new GatewayException("Internall Error : Media Ejected",52);
			}
			if ( kex == null ) throw new GatewayException("Internall Error : General Error", GatewayErrors.keyExchangeFailed );
			
			Logger.log( 3, "Perfrom Conn Key-Exchange");
			// side picks the stream the exchange runs over: true uses controlStream, false uses
			// dataStream.
			if( side == true ) this.channel = kex.runExchange( controlStream );
			else 
				this.channel = kex.runExchange(dataStream);
			
			
			if (listener.getMode() == 4){
				
				Logger.log( 3, "Creating FTPbrowser2Server");
				// Only the first relay gets the logout message, poll time, token and key exchange. The
				// reverse relay gets empty values.
				ftpBrowserServer = new RelayThread( 
					controlStream, dataStream, channel,
						!side, logoutMessage,pollSeconds,tokenIndex,kex,side,this );
				Logger.log( 3, "FTPbrowser2Server created");
				
			}else{

				Logger.log( 3, "Creating browser2Server");
				browserServer = new PumpThread( 
						controlStream, dataStream, channel,
						!side, logoutMessage,pollSeconds,tokenIndex,kex,getListener().getMode() );
				Logger.log( 3, "browser2Server created");						
			}		
						
			if (listener.getMode() == 4){
				Logger.log( 3, "Creating FTPserver2Browser");
				ftpServerBrowser = new RelayThread( dataStream, 
		 			controlStream, channel, side,"",0,0,null,side,this );

				
				Logger.log( 3, "FTPserver2Browser Created");				
			}else{
			
				Logger.log( 3, "Creating server2Browser");	
				serverBrowser = new PumpThread( dataStream, 
		 			controlStream, channel, side,"",0,0,null,getListener().getMode() );
				Logger.log( 3, "server2Browser Created");
				
			}
			
			// Both threads start only after both exist, so a failure while building the second
			// leaves no thread running.
			if (listener.getMode() == 4){
				
				ftpBrowserServer.start();
				ftpServerBrowser.start();
				
			}else{			
			
				browserServer.start();
				serverBrowser.start();				
			}
			
		}catch (Exception e) {
			// On any failure the logout message goes to the client first, then both streams close.
			// Close errors are ignored so the setup's own error, or an internal error, is thrown.
			if ( controlStream != null ) try {
					controlStream.write( logoutMessage.getBytes(), logoutMessage.length() );
					controlStream.close();
			}catch (Exception ignored){}
			if ( dataStream != null ) try { dataStream.close(); }catch(Exception ignored){}
			if ( e instanceof GatewayException ) throw (GatewayException) e;
			throw new GatewayException("Internall Error "+e.toString(), GatewayErrors.internalError );
		}
		
	}	
	
	public ListenerThread getListener(){
		return listener;
	}
	
	/**
	 * Synchronized because the relay threads get this session and may read or change the flag from
	 * other threads.
	 */
	public synchronized boolean isConnected(){
		return connected;
	}
	
	public synchronized void setConnected(boolean c){
		connected = c;
	}
		
}
