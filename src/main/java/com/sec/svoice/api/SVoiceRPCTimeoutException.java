package com.sec.svoice.api;

public class SVoiceRPCTimeoutException 
	extends SVoiceException 
{
	public SVoiceRPCTimeoutException( final String msg ) {
		super( msg );
	}
	/**
	 * Always throws. A zero errUser gives msg alone, otherwise "msg: strerror text".
	 */
	public static void create( final String msg, int errUser ) throws SVoiceRPCTimeoutException{
		if( errUser == 0) {
			throw new SVoiceRPCTimeoutException( msg );
		}else {
			throw new SVoiceRPCTimeoutException( String.format( "%s: %s", msg, strerror(errUser) ) );
		}
	}
}
