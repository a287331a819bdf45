package com.sec.svoice.api;

public class SVoiceResetException
	extends SVoiceException
{
	public SVoiceResetException( final String msg ) {
		super( msg );
	}
	/**
	 * Never returns normally. Nonzero errUser appends strerror's text after a colon; zero keeps
	 * msg.
	 */
	public static void create( final String msg, final int errUser ) throws SVoiceResetException{
		if( errUser == 0) {
			throw new SVoiceResetException( msg );
		}else {
			throw new SVoiceResetException( String.format( "%s: %s", msg, strerror(errUser) ) );
		}
	}
}
