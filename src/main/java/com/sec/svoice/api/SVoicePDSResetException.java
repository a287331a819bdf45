package com.sec.svoice.api;

public class SVoicePDSResetException
	extends SVoicePDSException
{
	public SVoicePDSResetException( final String msg ) {
		super( msg );
	}
	/**
	 * Never returns normally. Zero keeps msg as is; other values append their strerror text.
	 */
	public static void create( final String msg, final int errUser ) throws SVoicePDSResetException{
		if( errUser == 0) {
			throw new SVoicePDSResetException( msg );
		}else {
			throw new SVoicePDSResetException( String.format( "%s: %s", msg, strerror(errUser) ) );
		}
	}
}
