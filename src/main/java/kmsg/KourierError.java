/*
 * Pairs a KourierErrorCode with KError, passing the code's ordinal and the extra info to the base
 * class.
 */
package kmsg;

public class KourierError extends KError{ 
    
	protected KourierErrorCode mCode;
	
	
	public KourierError(KourierErrorCode code, Object additionalInfo)
	{ 
		super(code.ordinal(), additionalInfo);
		mCode = code;
	}
	
	
	public KourierErrorCode getCode()
	{
		return mCode;
		
	}
	
}
