package com.sec.svoice.api;

public class SVoiceFatalException 
	extends SVoiceException 
{
	public SVoiceFatalException( final String msg ) {
		super( msg );
	}
	/**
	 * Never returns normally. Zero keeps the message bare; any other value appends its strerror
	 * text.
	 */
	public static void create( final String msg, final int errLiunx ) throws SVoiceFatalException{
		if( errLiunx == 0 ) {
			throw new SVoiceFatalException( msg );
		}else {
			throw new SVoiceFatalException( String.format( "%s: %s", msg, strerror(errLiunx) ) );
		}
	}
}
