package com.sec.svoice.api;

/**
 * Has no create helper, so callers construct and throw it with a message.
 */
public class SVoiceSessionException
	extends SVoiceException
{
	public SVoiceSessionException( final String msg ) {
		super( msg );
	}
}
