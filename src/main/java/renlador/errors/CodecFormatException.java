/*
 * Checked exception that extends Exception directly, not CodecException, with optional message.
 */
package renlador.errors;

public class CodecFormatException extends Exception
{

public CodecFormatException() 
{
}

public CodecFormatException(String msg)
{
	super(msg);
}

}
