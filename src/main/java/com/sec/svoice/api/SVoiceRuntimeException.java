package com.sec.svoice.api;

public class SVoiceRuntimeException 
	extends SVoiceException 
{
	public SVoiceRuntimeException( final String msg ) {
		super( msg );
	}
	/**
	 * Always throws. Zero errno leaves msg bare; any other errno appends its strerror text.
	 */
	public static void create( final String msg, final int errno ) throws SVoiceRuntimeException{
		if( errno == 0 ) {
			throw new SVoiceRuntimeException( msg );
		}else {
			throw new SVoiceRuntimeException( String.format( "%s: %s", msg, strerror(errno) ) );
		}
	}
}
