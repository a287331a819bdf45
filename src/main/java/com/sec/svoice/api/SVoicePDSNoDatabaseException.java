package com.sec.svoice.api;

public class SVoicePDSNoDatabaseException
	extends SVoicePDSException
{
	public SVoicePDSNoDatabaseException( String msg ) {
		super( msg );
	}
	/**
	 * Always throws. A nonzero errUser adds strerror's description after a colon; zero leaves msg
	 * alone.
	 */
	public static void create( final String msg, final int errUser ) throws SVoicePDSNoDatabaseException{
		if( errUser == 0) {
			throw new SVoicePDSNoDatabaseException( msg );
		}else {
			throw new SVoicePDSNoDatabaseException( String.format( "%s: %s", msg, strerror(errUser) ) );
		}
	}
}
