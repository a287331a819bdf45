package com.sec.svoice.api;

/**
 * Common parent of the PDS errors; catching it also catches NoDatabase and Reset.
 */
public class SVoicePDSException 
	extends SVoiceException 
{
	public SVoicePDSException( final String msg ) {
		super( msg );
	}
}
