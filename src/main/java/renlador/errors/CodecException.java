/*
 * Checked exception with an optional message passed straight to Exception.
 */
package renlador.errors;

public class CodecException extends Exception
{

public CodecException() 
{
}

public CodecException(String msg)
{
	super(msg);
}

}
