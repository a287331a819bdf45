package com.sec.svoice.api;

public class SVoiceTcpConnectionException 
	extends SVoiceException 
{
	public SVoiceTcpConnectionException( final String msg ) {
		super( msg );
	}
	
	/**
	 * Always throws. A zero errno keeps msg unchanged, otherwise "msg: strerror text".
	 */
	public static void create( final String msg, int errno ) throws SVoiceTcpConnectionException{
		if( errno == 0) {
			throw new SVoiceTcpConnectionException( msg );
		}else {
			throw new SVoiceTcpConnectionException( String.format( "%s: %s", msg, strerror(errno) ) );
		}
	}
}
