package com.sec.svoice.api;

public class SVoiceIncompatibilityException
	extends SVoiceException
{
	public SVoiceIncompatibilityException( final String msg ) {
		super( msg );
	}
	/**
	 * Always throws. When errUser is zero the message is used unchanged, otherwise "msg: strerror
	 * text".
	 */
	public static void create( final String msg, final int errUser ) throws SVoiceIncompatibilityException{
		if( errUser == 0) {
			throw new SVoiceIncompatibilityException( msg );
		}else {
			throw new SVoiceIncompatibilityException( String.format( "%s: %s", msg, strerror(errUser) ) );
		}
	}
}
